package com.zendanix.jms.asf;

import com.zendanix.jms.impl.MOMConnection;
import com.zendanix.messaging.util.DefaultThreadFactory;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.RejectedExecutionHandler;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import javax.jms.Connection;
import javax.jms.JMSException;
import javax.jms.MessageListener;
import javax.jms.ServerSession;
import javax.jms.ServerSessionPool;
import javax.jms.Session;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

/**
 * A fixed pool of provider sessions, each run on a worker thread when its
 * ServerSession is started and given back to the pool when done.
 */
public class MOMServerSessionPool implements ServerSessionPool {

	private static final Logger logger = Logger.getLogger(MOMServerSessionPool.class.getName());

	private final List<MOMServerSession> serverSessions = new ArrayList<MOMServerSession>();
	private final LinkedList<MOMServerSession> idle = new LinkedList<MOMServerSession>();
	private final ThreadPoolExecutor executor;
	private boolean closed;

	MOMServerSessionPool(String name, Connection connection, int sessions,
			int minThreads, int maxThreads, int keepAliveSeconds,
			boolean transacted, int ackMode, MessageListener listener)
			throws JMSException {

		// the provider's connection consumer only takes its own sessions
		if (connection instanceof MOMConnection) {
			connection = ((MOMConnection) connection).getProviderConnection();
		}

		// when all threads are busy, wait for one to take the session
		executor = new ThreadPoolExecutor(minThreads, maxThreads,
				keepAliveSeconds, TimeUnit.SECONDS,
				new SynchronousQueue<Runnable>(),
				new DefaultThreadFactory(name + " - MOM ServerSession Thread "),
				new RejectedExecutionHandler() {
					public void rejectedExecution(Runnable r,
							ThreadPoolExecutor executor) {
						try {
							while (!executor.isShutdown()) {
								if (executor.getQueue().offer(r, 100,
										TimeUnit.MILLISECONDS)) {
									return;
								}
							}
						} catch (InterruptedException e) {
							Thread.currentThread().interrupt();
						}
					}
				});

		for (int i = 0; i < sessions; i++) {
			Session session = connection.createSession(transacted, ackMode);
			session.setMessageListener(listener);
			MOMServerSession serverSession = new MOMServerSession(session);
			serverSessions.add(serverSession);
			idle.add(serverSession);
		}
	}

	/**
	 * Get a server session, waiting until one is free
	 * 
	 * @return ServerSession - the server session
	 * 
	 * @throws JMSException
	 */
	public ServerSession getServerSession() throws JMSException {
		synchronized (idle) {
			try {
				while (idle.isEmpty() && !closed) {
					idle.wait();
				}
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
				throw new JMSException("Interrupted waiting for a server session");
			}
			if (idle.isEmpty()) {
				// cleared pool: its sessions are closed and start() does nothing
				return serverSessions.get(0);
			}
			return idle.removeFirst();
		}
	}

	/**
	 * Close the sessions and the threads of the pool, without waiting for
	 * the server sessions handed out
	 */
	public void clear() {
		synchronized (idle) {
			closed = true;
			idle.notifyAll();
		}
		executor.shutdown();
		for (MOMServerSession serverSession : serverSessions) {
			try {
				serverSession.session.close();
			} catch (JMSException e) {
				logger.log(Level.WARN, "Could not close server session", e);
			}
		}
	}

	private void release(MOMServerSession serverSession) {
		synchronized (idle) {
			idle.add(serverSession);
			idle.notify();
		}
	}

	/**
	 * A provider session of the pool
	 */
	private class MOMServerSession implements ServerSession, Runnable {

		private Session session;

		MOMServerSession(Session session) {
			this.session = session;
		}

		public Session getSession() {
			return session;
		}

		public void start() {
			executor.execute(this);
		}

		public void run() {
			try {
				session.run();
			} finally {
				release(this);
			}
		}
	}

}
