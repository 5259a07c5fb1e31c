/*
 * Runs a Spinner on its own thread between start and stop; stop must follow start, since it uses
 * the spinner and thread created there.
 */
package com.melrinia.autoclient.support;

public class ProgressIndicator
{

	private Spinner spinner;
	private Thread  spinnerThread;

	public ProgressIndicator()
	{
	}

	public void start()
	{
		spinner = new Spinner();
		spinnerThread = new Thread(spinner);
		spinnerThread.start();
	}

	public void stop()
	{
		spinner.setSpinning(false);
		spinner = null;
		try
		{
			spinnerThread.join();
		}
		catch (InterruptedException e)
		{
		}
		//Затираем символ спиннера и переводим строку
		System.out.println(" ");
	}

}
