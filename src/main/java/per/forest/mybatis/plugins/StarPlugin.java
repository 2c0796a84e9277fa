/*
 * Adjusts MyBatis Generator Java output. Base record classes are made to implement a fixed CRUD
 * interface, and mapper interfaces get Spring's @Repository annotation. Columns of JDBC type
 * TIMESTAMP, TIME or DATE are mapped to java.sql types. The field, getter and setter hooks apply
 * the same type choice so the three stay consistent; changing one without the others gives
 * accessors that no longer match the field.
 */
package per.forest.mybatis.plugins;

import java.sql.Types;
import java.util.List;

import org.mybatis.generator.api.IntrospectedColumn;
import org.mybatis.generator.api.IntrospectedTable;
import org.mybatis.generator.api.PluginAdapter;
import org.mybatis.generator.api.dom.java.Field;
import org.mybatis.generator.api.dom.java.FullyQualifiedJavaType;
import org.mybatis.generator.api.dom.java.Interface;
import org.mybatis.generator.api.dom.java.Method;
import org.mybatis.generator.api.dom.java.Parameter;
import org.mybatis.generator.api.dom.java.TopLevelClass;

public class StarPlugin extends PluginAdapter {

	/**
	 * Reads no properties, so every configuration is accepted.
	 */
	@Override
	public boolean validate(List<String> warnings) {
		return true;
	}

	/**
	 * The parent's result still decides whether the class is written; this hook only adds the
	 * import and the implemented interface, both under the same name.
	 */
	public boolean modelBaseRecordClassGenerated(TopLevelClass topLevelClass, IntrospectedTable introspectedTable) {
		boolean result = super.modelBaseRecordClassGenerated(topLevelClass, introspectedTable);
		
		// add super interface to base record
		topLevelClass.addImportedType(new FullyQualifiedJavaType("com.zhaoyinzi.p2p.common.persistent.CRUDPo"));
		topLevelClass.addSuperInterface(new FullyQualifiedJavaType("com.zhaoyinzi.p2p.common.persistent.CRUDPo"));
		
		return result;
	}

	/**
	 * The annotation needs its import added alongside it, or the generated interface would not
	 * compile.
	 */
	@Override
	public boolean clientGenerated(Interface interfaze, TopLevelClass topLevelClass, IntrospectedTable introspectedTable) {
		
		boolean result = super.clientGenerated(interfaze, topLevelClass, introspectedTable);
		interfaze.addImportedType(new FullyQualifiedJavaType("org.springframework.stereotype.Repository"));
		interfaze.addAnnotation("@Repository");
		
		return result;
	}

	/**
	 * TIME columns also become Timestamp here, not java.sql.Time. For the mapped types the hook
	 * returns true itself and skips the parent; all other columns defer to the parent. The console
	 * line is the column name prefixed with "time" or "date".
	 */
	@Override
	public boolean modelFieldGenerated(Field field, TopLevelClass topLevelClass, IntrospectedColumn introspectedColumn,
			IntrospectedTable introspectedTable, ModelClassType modelClassType) {
		if (introspectedColumn.getJdbcType() == Types.TIMESTAMP || introspectedColumn.getJdbcType() == Types.TIME) {
			field.setType(new FullyQualifiedJavaType("java.sql.Timestamp"));
			System.out.println("time" + introspectedColumn.getActualColumnName());
		} else if (introspectedColumn.getJdbcType() == Types.DATE) {
			field.setType(new FullyQualifiedJavaType("java.sql.Date"));
			System.out.println("date" + introspectedColumn.getActualColumnName());
		} else {
			return super.modelFieldGenerated(field, topLevelClass, introspectedColumn, introspectedTable,
					modelClassType);
		}
		return true;
	}

	/**
	 * Uses the same mapping as the field hook so each getter returns the field's type.
	 */
	@Override
	public boolean modelGetterMethodGenerated(Method method, TopLevelClass topLevelClass, IntrospectedColumn introspectedColumn,
			IntrospectedTable introspectedTable, ModelClassType modelClassType) {

		if (introspectedColumn.getJdbcType() == Types.TIMESTAMP || introspectedColumn.getJdbcType() == Types.TIME) {
			method.setReturnType(new FullyQualifiedJavaType("java.sql.Timestamp"));
		} else if (introspectedColumn.getJdbcType() == Types.DATE) {
			method.setReturnType(new FullyQualifiedJavaType("java.sql.Date"));
		} else {
			return super.modelGetterMethodGenerated(method, topLevelClass, introspectedColumn, introspectedTable,
					modelClassType);
		}

		return true;
	}

	/**
	 * Mirrors the field and getter mapping for the setter's parameter type.
	 */
	@Override
	public boolean modelSetterMethodGenerated(Method method, TopLevelClass topLevelClass, IntrospectedColumn introspectedColumn,
			IntrospectedTable introspectedTable, ModelClassType modelClassType) {

		// keep the generated parameter name so the setter body still matches it
		if (introspectedColumn.getJdbcType() == Types.TIMESTAMP || introspectedColumn.getJdbcType() == Types.TIME) {
			// Replaces the first parameter in place in the method's own list, so the setter's
			// value must be its first parameter.
			List<Parameter> parameters = method.getParameters();
			parameters.set(0, new Parameter(new FullyQualifiedJavaType("java.sql.Timestamp"), parameters.get(0).getName()));
		} else if (introspectedColumn.getJdbcType() == Types.DATE) {
			List<Parameter> parameters = method.getParameters();
			parameters.set(0, new Parameter(new FullyQualifiedJavaType("java.sql.Date"), parameters.get(0).getName()));
		} else {
			return super.modelSetterMethodGenerated(method, topLevelClass, introspectedColumn, introspectedTable,
					modelClassType);
		}

		return true;
	}

}
