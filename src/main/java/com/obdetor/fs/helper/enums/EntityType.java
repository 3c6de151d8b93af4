package com.obdetor.fs.helper.enums;

/**
 * Helper Enum to keep all Entity Types. {@link EntityType}
 * 
 */
public enum EntityType {
	/**
	 * Each constant carries a fixed number that getType returns instead of its ordinal: USER gives
	 * 1, GROUP gives 2.
	 */
	USER(1),GROUP(2);
	
	private int type;
	EntityType(int type){
		this.type=type;
	}	
	public int getType(){
		return type;
	} 

	
}
