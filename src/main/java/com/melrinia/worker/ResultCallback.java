package com.melrinia.worker;

/**
 * Классы, реализующие данный интерфейс, вызываются, когда завершена обработка запроса Request
 */
public interface ResultCallback {
	/**
	 * Вызывается по завершению обработки запроса
	 * 
	 * @param result результат обработки
	 */
	public void onResult(Object result);
}
