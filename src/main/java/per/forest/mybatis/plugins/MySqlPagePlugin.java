/*
 * Adds MySQL-style paging to MyBatis Generator output. Each select-all and select-by-example
 * mapper element gets an `if` block that appends a limit clause when start is set. Each example
 * class gets start and pageCount fields with accessors that supply the values for that clause. The
 * XML and Java sides are linked only by the property names start and pageCount, so renaming one
 * side means renaming the other.
 */
package per.forest.mybatis.plugins;

import java.util.List;

import org.mybatis.generator.api.IntrospectedTable;
import org.mybatis.generator.api.PluginAdapter;
import org.mybatis.generator.api.dom.java.Field;
import org.mybatis.generator.api.dom.java.FullyQualifiedJavaType;
import org.mybatis.generator.api.dom.java.JavaVisibility;
import org.mybatis.generator.api.dom.java.Method;
import org.mybatis.generator.api.dom.java.Parameter;
import org.mybatis.generator.api.dom.java.TopLevelClass;
import org.mybatis.generator.api.dom.xml.Attribute;
import org.mybatis.generator.api.dom.xml.Element;
import org.mybatis.generator.api.dom.xml.TextElement;
import org.mybatis.generator.api.dom.xml.XmlElement;

public class MySqlPagePlugin extends PluginAdapter{

	/**
	 * Reads no properties and adds no warnings, so every configuration is accepted.
	 */
	public boolean validate(List<String> warnings) {
		return true;
	}
	
	
	/**
	 * Keeps the parent's return value, which decides whether the element is kept, and only appends
	 * the limit block to it.
	 */
	public boolean sqlMapSelectAllElementGenerated(XmlElement element, IntrospectedTable introspectedTable) {
		boolean result = super.sqlMapSelectAllElementGenerated(element, introspectedTable);
		addLimitElement2Select(element);
		return result;
	}

	/**
	 * Places the limit block right after the order-by block so the SQL reads "... order by ...
	 * limit ...". For example, if the order block is child 3, the limit lands at index 4; with no
	 * order block it goes last. The returned flag is always true.
	 */
	private static boolean addLimitElement2Select(XmlElement element) {
		boolean result = true;
		XmlElement limitElement = createLimitElement();
		int orderIndex = getOrderIndex(element);
		if(orderIndex < 0){
			element.addElement(limitElement);
		} else {
			element.addElement(orderIndex + 1, limitElement);
		}
		return result;
	}
	
	/**
	 * Returns the index of the first direct child element whose test attribute starts with
	 * "orderByClause", or -1 when there is none. Text children are skipped, and only the first
	 * match counts.
	 */
	private static int getOrderIndex(XmlElement  element){
		int result = -1;
		List<Element> elements = element.getElements();
		for(int i = 0; i < elements.size(); i++){
			Element e = elements.get(i);
			if(e instanceof XmlElement){
				XmlElement xe = (XmlElement)e;
				boolean havOrderAttr = false;
				List<Attribute> attributes = xe.getAttributes();
				for(Attribute attribute:attributes){
					// The attribute name is compared ignoring case, but the value prefix is
					// case-sensitive.
					if(attribute.getName().equalsIgnoreCase("test") && attribute.getValue().startsWith("orderByClause")){
						havOrderAttr = true;
						break;
					}
				}
				if(havOrderAttr){
					result = i;
					break;
				}
			}
		}
		return result;
	}
	
	/**
	 * Builds `<if test="start != null">limit ${start}, ${pageCount}</if>`; the ${} form puts the
	 * values into the SQL as text rather than as bound parameters.
	 */
	private static XmlElement createLimitElement(){
		XmlElement result = new XmlElement("if");
		result.addAttribute(new Attribute("test", "start != null"));
		result.addElement(new TextElement("limit ${start}, ${pageCount}"));
		
		return result;
	}
	
	/**
	 * Unlike the select-all hook, the parent's result is overwritten with the helper's value,
	 * which is always true, so this element is always kept.
	 */
	public boolean sqlMapSelectByExampleWithBLOBsElementGenerated(XmlElement element, IntrospectedTable introspectedTable) {
		boolean result = super.sqlMapSelectByExampleWithBLOBsElementGenerated(element, introspectedTable);
		result = addLimitElement2Select(element);
		return result;
	}

	/**
	 * Same as the BLOB variant: the parent's result is replaced by true.
	 */
	public boolean sqlMapSelectByExampleWithoutBLOBsElementGenerated(XmlElement element, IntrospectedTable introspectedTable) {
		boolean result = super.sqlMapSelectByExampleWithoutBLOBsElementGenerated(element, introspectedTable);
		result = addLimitElement2Select(element);
		return result;
	}
	
	/**
	 * Adds start (String, null by default) and pageCount (int, default 10) with public accessors.
	 * Start is kept as text so that null can switch the limit block off.
	 */
	public boolean modelExampleClassGenerated(TopLevelClass topLevelClass, IntrospectedTable introspectedTable) {
		boolean result = super.modelExampleClassGenerated(topLevelClass, introspectedTable);
		Field startField = new Field("start", FullyQualifiedJavaType.getStringInstance());
		startField.setInitializationString("null");
		startField.setVisibility(JavaVisibility.PRIVATE);
		topLevelClass.addField(startField);
		
		Method setStartMethod = new Method("setStart");
		setStartMethod.setVisibility(JavaVisibility.PUBLIC);
		setStartMethod.addParameter(new Parameter(FullyQualifiedJavaType.getIntInstance(), "start"));
		// Generated setter body: any negative argument clears start and disables paging. For
		// example, setStart(20) stores "20" and setStart(-1) stores null.
		setStartMethod.addBodyLine("if(start > -1){");
		setStartMethod.addBodyLine("\tthis.start=String.valueOf(start);");
		setStartMethod.addBodyLine("} else { ");
		setStartMethod.addBodyLine("\tthis.start=null;");
		setStartMethod.addBodyLine("} ");
		topLevelClass.addMethod(setStartMethod);
		
		Method getStartMethod = new Method("getStart");
		getStartMethod.setVisibility(JavaVisibility.PUBLIC);
		getStartMethod.setReturnType(FullyQualifiedJavaType.getStringInstance());
		getStartMethod.addBodyLine("return this.start;");
		topLevelClass.addMethod(getStartMethod);
		
		// With this default, setting only start gives, for example, "limit 20, 10".
		Field pageCountField = new Field("pageCount", FullyQualifiedJavaType.getIntInstance());
		pageCountField.setInitializationString("10");
		pageCountField.setVisibility(JavaVisibility.PRIVATE);
		topLevelClass.addField(pageCountField);
		
		Method setPageCount = new Method("setPageCount");
		setPageCount.setVisibility(JavaVisibility.PUBLIC);
		setPageCount.addParameter(new Parameter(FullyQualifiedJavaType.getIntInstance(), "pageCount"));
		setPageCount.addBodyLine("this.pageCount=pageCount;");
		topLevelClass.addMethod(setPageCount);
		
		Method getPageCount = new Method("getPageCount");
		getPageCount.setVisibility(JavaVisibility.PUBLIC);
		getPageCount.setReturnType(FullyQualifiedJavaType.getIntInstance());
		getPageCount.addBodyLine("return this.pageCount;");
		topLevelClass.addMethod(getPageCount);
		
		return result;
	}
	
}
