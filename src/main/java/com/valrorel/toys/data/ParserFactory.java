/*
 * Maps type 0 to DPBase and type 1 to DPQueryResult through fastjson. If parsing fails, or the
 * type is any other value, the raw JSON string is returned unchanged.
 */
package com.valrorel.toys.data;

import com.alibaba.fastjson.JSON;

public class ParserFactory implements IParserFactory {

	@Override
	public Object Parser(String json, int type) {  
		Object result = json;
		switch (type) {
		case 0:
			try {
				result = JSON.parseObject(json,DPBase.class);
			} catch (Exception e) {
				e.printStackTrace();
			}
			break;
			
		case 1:
			try {
				result = JSON.parseObject(json, DPQueryResult.class);
			} catch (Exception e) {
				e.printStackTrace();
			}
			break;

		default:
			break;
		}
		return result;
	}
}
