/*
 * Contract for turning a JSON string into an object chosen by a numeric type.
 */
package com.valrorel.toys.data;

public interface IParserFactory {
	
	Object Parser(String json,int type);
}
