/*
 * Fetches the machine code from Authorizer once per instance and caches it.
 */
package com.dorvador.register.web;

import com.dorvador.register.Authorizer;

public class Coder {
	private String code;
	
	public String code(){
		if(code == null){
			code = Authorizer.code();
		}
		return code;
	}
}
