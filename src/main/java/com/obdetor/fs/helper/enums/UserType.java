/*
 * Enumerates two user types, each carrying an id and a separate code, and lets callers look up a
 * type by its id.
 */
package com.obdetor.fs.helper.enums;

import com.obdetor.fs.helper.exception.FSHelperException;

/*
 * Helper Enum to keep all user types. {@link UserType}
 * 
 */
public enum UserType {
    CABINET_USER(1, 46),END_USER(2, 58);
    
    private int id;
    private int code;
    
    private UserType(int id, int code) {
        this.id = id;
        this.code = code;
    }
    
    public int getId() {
        return this.id;
    }
    
    public int getCode() {
        return this.code;
    }

    public static UserType fromId(int id) throws FSHelperException{
		for(UserType type :UserType.values()){
			if(type.getId()==id){
				return type;
			}
		}
		// Reached only when no constant matches: for example, id 3 throws error -600004 carrying
		// the id and the label user-type.
		throw new FSHelperException(-600004, new Object[]{id, "user-type"});
	}    
}
