/*
 * Base response bean whose single result field fastjson fills through the no-argument constructor
 * and setter.
 */
package com.valrorel.toys.data;

public class DPBase {
	private DPResult result;
	 public DPBase(){
		 
	 }
	public DPResult getResult() {
		return result;
	}

	public void setResult(DPResult result) {
		this.result = result;
	}

	@Override
	public String toString() {
		return "DPBase [result=" + result + "]";
	}

}
