CREATE TABLE IF NOT EXISTS loan (
	id INT NOT NULL AUTO_INCREMENT,
	title VARCHAR(64),
	created_at TIMESTAMP NULL,
	pay_time TIME,
	due_date DATE,
	contract BLOB,
	PRIMARY KEY (id)
);
