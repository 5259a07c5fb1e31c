/*
 * Replaces System.out and System.err with streams that route String and Object printing through a
 * PrintWriter. The writer encodes as Cp866 when the os.name property contains "windows", and in
 * the platform default charset otherwise.
 */
package com.melrinia.util;

import java.io.OutputStreamWriter;
import java.io.PrintStream;
import java.io.PrintWriter;

/**
 * Вывод на консоль в Windows в кодировке Cp866
 *
 *
 */
@SuppressWarnings("nls")
public class Cp866PrintStream extends PrintStream {

	/**
	 * Инсталлирует данный PrintStream в системе
	 */
	public static void install() {
		System.setOut(new Cp866PrintStream(System.out));
		System.setErr(new Cp866PrintStream(System.err));
	}

	private PrintWriter writer;

	private static PrintStream originalOut;

    private static PrintStream originalErr;

	private Cp866PrintStream(final PrintStream out) {
		super(out);
		setupWriter(out, "Cp866");
	}

	private void setupWriter(final PrintStream out, final String charset) {
		originalOut = System.out;
		originalErr = System.err;

		final String OS = System.getProperty("os.name").toLowerCase();

		final boolean windows = OS.contains("windows");

		try {
			this.writer = new PrintWriter(windows ? new OutputStreamWriter(out, charset) : new OutputStreamWriter(out));
		}
		catch (final Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Only the Object and String overloads go through the writer; the other print and println
	 * overloads are inherited from PrintStream and write to the wrapped stream with its own
	 * encoding.
	 */
	@Override
    public void println(final Object val){
	    this.writer.println(val);
	    // Flushing after each call pushes the encoded bytes to the wrapped stream at once instead
	    // of holding them in the writer's buffer.
	    this.writer.flush();
	}

	@Override
    public void print(final Object val){
	    this.writer.print(val);
	    this.writer.flush();
	}

	@Override
    public void println(final String val){
	    this.writer.println(val);
	    this.writer.flush();
	}

	@Override
    public void print(final String val){
	    this.writer.print(val);
	    this.writer.flush();
	}

	@Override
    public void close(){
		super.close();
		this.writer.close();
	}
}
