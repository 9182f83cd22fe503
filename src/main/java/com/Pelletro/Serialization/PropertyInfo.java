/*
 * Pairs one field of a class with its getter and setter and binds them to one object, so that
 * field values can be read and written by reflection. GetAllMethods scans the class's declared
 * fields that carry StructField. For each one it looks for declared methods whose PropertyField
 * number equals the field's Order, sorts them into getter or setter by their Property annotation,
 * and builds a PropertyInfo. GetValue and SetValue then invoke those methods on the bound object.
 * For enum fields, the public "code" field of a constant stands in for the constant in both
 * directions. Reflection failures are printed, and then no value is returned or set.
 */
package com.Pelletro.Serialization;

import com.motorola.Console;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

public class PropertyInfo {

	Object MainObject = null;
	Field field = null;
	
	Method getMethod = null;
	Method setMethod = null;
	
	/**
	 * Copied from StructField.Order; GetAllMethods uses the same number to choose the getter and
	 * setter.
	 */
	int fieldOrder = 0;
	
	public PropertyInfo(Object mainObject, Field fieldel, Method get, Method set){
		
		this.MainObject = mainObject;
		this.field = fieldel;
		this.getMethod=get;
		this.setMethod=set;
		
		
		// The field must carry StructField; otherwise at is null and the constructor throws
		// NullPointerException.
		StructField at = fieldel.getAnnotation(StructField.class);
		fieldOrder=at.Order();
		
	}
	
	public int GetFieldOrder(){
		return fieldOrder;
	}
	public boolean IsEnum(){
		return field.getType().isEnum();
	}
	
	/**
	 * Returns null when there is no getter or the invocation fails.
	 */
	public Object GetValue() {
		if (this.getMethod !=null  ){
			if(IsEnum()){
				
				try  {
					Object enumVal = this.getMethod.invoke(this.MainObject);
					// The enum's public "code" field is looked up through the getter's return
					// type, and its value is returned instead of the constant.
					Field CodeCield = this.getMethod.getReturnType().getField("code"); 			
		        	return CodeCield.get(enumVal);						
		        }  catch (Exception ex) {
		        	ex.printStackTrace();
		        }
			}
			else{
				
				try  {
		        	return this.getMethod.invoke(this.MainObject); 	
					
		        }  catch (Exception ex) {
		        	ex.printStackTrace();
		        }
			}
			
		}
	  
		return null;
	}
	/**
	 * Finds the constant by calling the enum's static values() and comparing each constant's
	 * "code" with equals. Boxed types must match, so Short 2 never equals Integer 2. Returns null
	 * on no match or on a reflection error.
	 */
	private Object GetEnumVal(Object ValAsCode){
		Field[] fields =this.field.getType().getFields(); 
	    ArrayList<Field> ebumFields = new ArrayList<Field>();

	    for (Field field : fields) {    		
	      if (field.getClass() == this.field.getClass()){
	    	  ebumFields.add(field);
	      }
	    }
	    
	    try {
	    	
	    	Object[] enumConstants =  (Object[]) this.field.getType().getMethod("values").invoke(this.field);
	    	
	    	for(int i = 0; i < enumConstants.length; i++) {
	    	
	    		Field CodeCield = enumConstants[i].getClass().getField("code"); 			
	        	Object CodeObj = CodeCield.get(enumConstants[i]);
	        	if (CodeObj.equals(ValAsCode))
	        	{
	        		return enumConstants[i];	        		
	        	}
	    	     
	    	}
						        
	   } catch(Exception e) {
		  Console.WriteLine(">Method  ex" + e);
	   }
	    
		return null;
	}
	
	
	/**
	 * MainObject and i are ignored; the bound object is always used.
	 */
	public void SetValue(Object MainObject, Object value, Object[] i) {
		
		SetValue(value);
		
	}
	/**
	 * Does nothing without a setter. For enums, value is a code; if no constant matches, the
	 * setter receives null.
	 */
	public void SetValue(Object value) {
		
	if (this.setMethod !=null  ){
			
			try {
					
				if (this.IsEnum()){
					

		        	try  {
		        		Object enumVal =this.getMethod.invoke(this.MainObject);
		        		this.setMethod.invoke(this.MainObject,this.GetEnumVal(value));
		        		
		        	}  catch (Exception ex) {
		        		ex.printStackTrace();
		        	}
					
														
				}
				else{
					this.setMethod.invoke(this.MainObject,value);
				}
			

				
			} catch (IllegalAccessException e) {
				
				e.printStackTrace();
			} catch (IllegalArgumentException e) {
				
				e.printStackTrace();
			} catch (InvocationTargetException e) {
				
				e.printStackTrace();
			}
		
		}		
		
	}

	
	/**
	 * Only members declared directly on cls are seen, not inherited ones. A field that has no
	 * matching method gets a null getter or setter. The list follows the order returned by
	 * getDeclaredFields.
	 */
	public static List<PropertyInfo> GetAllMethods(Object object, Class<?> cls) {
		
		
		List<PropertyInfo> properties = new ArrayList<PropertyInfo>();
		
		
	 	Field[] Fields =cls.getDeclaredFields();
	 	for(Field el: Fields){
	 		
	 		StructField at = el.getAnnotation(StructField.class);
	 		if (at!=null){
	 			
	 			Method[] Methods =cls.getDeclaredMethods();
	 			
	 			Method setter = null;
	 			Method getter = null;
	 			
	 			for(Method el2: Methods){

	 				PropertyField pfat = el2.getAnnotation(PropertyField.class);
	 				if (pfat!=null ){
	 					if (pfat.FieldNumber()==at.Order()){
	 						
	 						Property pat = el2.getAnnotation(Property .class);
	 						if (pat !=null ){
	 							// Any Property type other than Getter counts as a setter.
	 							if(pat.Type()==PropertyType.Getter){
	 								getter=el2;
	 							}
	 							else{
	 								setter=el2;
	 							}
	 						}
	 						
	 					}
	 					
	 				}
	 				
	 				
	 				// Stops searching once both methods are found; until then a later match
	 				// replaces an earlier one.
	 				if (getter!=null &&setter!=null ){
	 					break;
	 				}
	 			}
	 			PropertyInfo pi = new PropertyInfo(object,el,getter,setter);
	 			properties.add(pi);
	 			
	 		}
	 		
	 		
	 	}
		return properties;
	}
	
	
	
}
