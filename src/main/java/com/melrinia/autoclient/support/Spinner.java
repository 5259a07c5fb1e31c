/*
 * Prints a rotating character to standard output and backspaces over it every 50 ms until spinning
 * is cleared. Whether it spins at all comes from the ui/showProgress setting read at construction.
 */
package com.melrinia.autoclient.support;

import com.melrinia.autoclient.importer.AutoClientLauncher;

class Spinner implements Runnable
{

	/**
	 * Volatile, so a stop made from another thread is seen by the loop.
	 */
	private volatile boolean spinning;

	public Spinner()
	{
		this.spinning = AutoClientLauncher.getBooleanSetting("ui", "showProgress");
	}

    @Override
    public void run()
    {
        try
        {
            int state = 0;
            while (spinning)
            {
                char ch = 124;
                switch (state % 4)
                {
                case 0:
                    ch = '|';
                    break;

                case 1:
                    ch = '/';
                    break;

                case 2:
                    ch = '-';
                    break;

                case 3:
                    ch = '\\';
                    break;
                }
                System.out.print(ch);
                // An interrupt during the sleep ends the loop quietly through the catch.
                Thread.sleep(50L);
                System.out.print('\b');
                System.out.flush();
                state++;
            }
        }
        catch (InterruptedException e)
        {
        }
    }

    public void setSpinning(boolean spinning)
	{
		this.spinning = spinning;
	}

}
