/*
 * Generates MyBatis code once for the whole class, then checks the generated sources as text with
 * regular expressions. The class-level setup fills a shared static list with the generated Java
 * and XML files, so every test depends on it running first. Each test picks one file by target
 * package and file name and searches it for expected fragments.
 */
package per.forest.mybatis.plugins;

import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

import org.junit.BeforeClass;
import org.junit.Test;
import org.mybatis.generator.api.GeneratedFile;
import org.mybatis.generator.api.MyBatisGenerator;
import org.mybatis.generator.config.Configuration;
import org.mybatis.generator.config.Context;
import org.mybatis.generator.config.JDBCConnectionConfiguration;
import org.mybatis.generator.config.xml.ConfigurationParser;
import org.mybatis.generator.internal.DefaultShellCallback;

/**
 * Runs MyBatis Generator with both plug-ins on example/generatorConfig.xml, reading
 * example/schema.sql from in-memory H2 instead of MariaDB, and writes nothing.
 */
public class PluginsTest {

	/**
	 * Matches the conditional paging clause; \\s* absorbs formatting whitespace, and the dollar
	 * signs and braces are escaped as regex literals.
	 */
	private static final String LIMIT = "<if test=\"start != null\">\\s*limit \\$\\{start\\}, \\$\\{pageCount\\}\\s*</if>";

	private static List<GeneratedFile> files = new ArrayList<GeneratedFile>();

	@BeforeClass
	public static void generate() throws Exception {
		Configuration config = new ConfigurationParser(new ArrayList<String>()).parseConfiguration(new File("example/generatorConfig.xml"));
		// Each context gets its own in-memory database named after its id, and the INIT script
		// builds the schema on first connection.
		for(Context context : config.getContexts()){
			JDBCConnectionConfiguration jdbc = context.getJdbcConnectionConfiguration();
			jdbc.setDriverClass("org.h2.Driver");
			jdbc.setConnectionURL("jdbc:h2:mem:" + context.getId() + ";MODE=MySQL;DATABASE_TO_LOWER=TRUE;INIT=RUNSCRIPT FROM 'example/schema.sql'");
		}
		MyBatisGenerator generator = new MyBatisGenerator(config, new DefaultShellCallback(true), new ArrayList<String>());
		// Null context ids and table names select every context and table; false keeps output in
		// memory, so it is read back from the generator below.
		generator.generate(null, null, null, false);
		files.addAll(generator.getGeneratedJavaFiles());
		files.addAll(generator.getGeneratedXmlFiles());
	}

	/**
	 * Returns the first match; no match fails the test with an AssertionError naming the file
	 * instead of returning null.
	 */
	private static String content(String targetPackage, String fileName) {
		for(GeneratedFile file : files){
			if(file.getTargetPackage().equals(targetPackage) && file.getFileName().equals(fileName)){
				return file.getFormattedContent();
			}
		}
		throw new AssertionError("not generated: " + targetPackage + "/" + fileName);
	}

	private static void assertFind(String content, String regex) {
		// find() searches anywhere in the text, so the regex needs no anchors.
		assertTrue("missing " + regex, Pattern.compile(regex).matcher(content).find());
	}

	@Test
	public void selectByExampleLimitsAfterOrderBy() {
		String xml = content("example.mybatis3.mapper", "LoanMapper.xml");
		for(String id : new String[] { "selectByExample", "selectByExampleWithBLOBs" }){
			// The tempered group spans the select body without crossing the next </select>, so the
			// order-by clause followed by the limit must end this same element.
			assertFind(xml, "<select id=\"" + id + "\"[^>]*>(?:(?!</select>)[\\s\\S])*"
					+ "<if test=\"orderByClause != null\">\\s*order by \\$\\{orderByClause\\}\\s*</if>\\s*" + LIMIT + "\\s*</select>");
		}
	}

	@Test
	public void selectAllEndsWithLimit() {
		assertFind(content("example.simple.mapper", "LoanMapper.xml"),
				"<select id=\"selectAll\"[^>]*>(?:(?!</select>)[\\s\\S])*from loan\\s*" + LIMIT + "\\s*</select>");
	}

	@Test
	public void exampleClassHoldsPagingFields() {
		String example = content("example.mybatis3.model", "LoanExample.java");
		assertFind(example, "private String start = null;");
		assertFind(example, "private int pageCount = 10;");
		// For example, setStart(0) stores "0", while setStart(-1) sets start to null so the limit
		// clause's null test skips paging.
		assertFind(example, "public void setStart\\(int start\\) \\{\\s*if\\(start > -1\\)\\{\\s*this.start=String.valueOf\\(start\\);\\s*"
				+ "\\} else \\{\\s*this.start=null;\\s*\\}\\s*\\}");
		assertFind(example, "public String getStart\\(\\) \\{\\s*return this.start;");
		assertFind(example, "public void setPageCount\\(int pageCount\\) \\{\\s*this.pageCount=pageCount;");
		assertFind(example, "public int getPageCount\\(\\) \\{\\s*return this.pageCount;");
	}

	@Test
	public void recordIsCRUDPoAndMapperIsRepository() {
		String record = content("example.mybatis3.model", "Loan.java");
		assertFind(record, "import com.zhaoyinzi.p2p.common.persistent.CRUDPo;");
		assertFind(record, "public class Loan implements CRUDPo \\{");
		String mapper = content("example.mybatis3.mapper", "LoanMapper.java");
		assertFind(mapper, "import org.springframework.stereotype.Repository;");
		assertFind(mapper, "@Repository\\s*public interface LoanMapper \\{");
	}

	@Test
	public void timeColumnsUseSqlTypes() {
		String record = content("example.mybatis3.model", "Loan.java");
		// Each row is type, field name and property name, e.g. dueDate expects a Date field with
		// getDueDate() and setDueDate(Date dueDate).
		String[][] columns = { { "Timestamp", "createdAt", "CreatedAt" }, { "Timestamp", "payTime", "PayTime" },
				{ "Date", "dueDate", "DueDate" }, { "String", "title", "Title" } };
		for(String[] c : columns){
			assertFind(record, "private " + c[0] + " " + c[1] + ";");
			assertFind(record, "public " + c[0] + " get" + c[2] + "\\(\\)");
			assertFind(record, "public void set" + c[2] + "\\(" + c[0] + " " + c[1] + "\\)");
		}
		assertFind(record, "import java.sql.Timestamp;");
		assertFind(record, "import java.sql.Date;");
	}
}
