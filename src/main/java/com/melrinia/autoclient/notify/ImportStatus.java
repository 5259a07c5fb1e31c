/*
 * Statuses a report message can carry, each except ERROR tied to a server status code.
 */
package com.melrinia.autoclient.notify;

/**
 * Статус для уведомления.
 */
enum ImportStatus {
	
    /**
     * With a null code, ERROR is never returned by fromCode; it is only set directly.
     */
    ERROR(null), 
    
    SAVED("0"), 
    
    SIGNED("1"), 

    READY("2"), 
	
    EXECUTED("5"); 
    
	private final String code;
	
	ImportStatus(String code) {
		this.code = code;
	}
	
	/**
	 * Получить статус по его коду.
	 */
	static ImportStatus fromCode(String code) {
		for (ImportStatus s : values()) {
			if (code.equals(s.code))
				return s;
		}
		throw new IllegalArgumentException("Неподдерживаемый тип состояния: " + code);
	}
}
