package com.melrinia.worker;

import java.beans.PropertyChangeSupport;
import java.io.IOException;
import java.util.Vector;

/**
 * <p>
 * Поток для выполнения задач из очереди в фоновом режиме.
 * </p>
 * <p>
 * Каждый запрос {@link Request} из очереди обрабатывается методом <i>process</i>, а результат передаётся
 * слушателю запроса.
 * </p>
 *
 *
 */
public abstract class QueueWorker extends Thread {
	/*~--------------------------------------------------------------------------------------------------------*\
	|*							  Непубличная область - переменные 							            	   *|
	\*---------------------------------------------------------------------------------------------------------*/

	private Vector queue;

	
	protected PropertyChangeSupport changeSupport;

	protected boolean stopped = false;
	protected boolean disposed = false;
	protected boolean alive = true;

	/*~--------------------------------------------------------------------------------------------------------*\
	|*							  Публичная часть - интерфейс      											   *|
	\*---------------------------------------------------------------------------------------------------------*/

	/**
	 * Конструктор по умолчанию создаёт поток обработчика с пустой очередью
	 */
	public QueueWorker() {
		super();

		changeSupport = new PropertyChangeSupport(this);
		// The thread name is the class toString, e.g. "class " followed by the full class name.
		setName(getClass().toString());
		queue = new Vector();
	}

	/**
	 * Готовит обработчик к запуску: не остановлен, активен, очередь пуста
	 */
	public void prepare() {
		stopped = false;
		alive = true;
		queue.clear();
	}

	/**
	 * Ставит запрос в очередь и будит поток обработчика
	 */
	public void enqueue(final Request request) {
		synchronized (queue) {
			queue.addElement(request);
			queue.notify();
		}
	}

	/**
	 * Сбрасывает признак активности обработчика
	 */
	public void halt() {
		alive = false;
	}

	@Override
	public void run() {
		Request request;
		while (!stopped) {
			// While the queue is empty the thread waits on the queue lock, so whoever adds
			// requests must notify on the queue. The "engine" events mark going idle (start to
			// stop) and resuming (stop to start). Interrupts are swallowed and the loop re-checks.
			synchronized (queue) {
				changeSupport.firePropertyChange("engine", "start", "stop");
				if (queue.size() == 0)
					try {
						queue.wait();
					}
					catch (final Exception ex) {
						;
					}
				changeSupport.firePropertyChange("engine", "stop", "start");
			}
			// A wake-up with an empty queue goes back to waiting.
			if (queue.size() == 0)
				continue;
			try {
				// The head stays in the queue while it is processed and delivered. It is removed
				// in finally even when process or the listener throws. A failed request is printed
				// and never retried.
				request = (Request) queue.firstElement();
				Result result = process(request);

				deliver(request, result);
			}
			catch (final Exception e) {
				e.printStackTrace();
			}
			finally {
				queue.removeElementAt(0);
			}
		}
	}

	/**
	 * A request without a listener has its result discarded. Delivery runs on the worker thread.
	 */
	public synchronized void deliver(final Request request, final Result result) {
		if (request.listener != null) {
			request.listener.onResult(result);
		}
	}

	protected abstract Result process(Request request) throws IOException;
}
