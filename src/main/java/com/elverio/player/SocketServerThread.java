/*
 * Accepts client connections on a port and runs each as a ClientSession on a pool of low-priority
 * threads. The sessions are kept in a list for broadcasts and shutdown. run() loops on accept()
 * until stopServer() closes the server socket, which makes accept() throw and ends the loop. The
 * broadcast methods send to every session not yet stopped.
 */
package com.elverio.player;

import android.os.Handler;
import android.util.Log;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class SocketServerThread extends Thread {

	private ServerSocket serverSocket;
	private boolean stopped;
	private Handler handler;
	private final ThreadPoolExecutor executor;
	private final List clients;
	
	public SocketServerThread(int port, Handler handler) throws IOException {
		setPriority(MIN_PRIORITY);	
		this.stopped = false;		
		this.handler = handler;
		this.serverSocket = new ServerSocket();
		// Reuse must be set before bind so that a restart can bind the port while an old
		// connection is still in TIME_WAIT.
		this.serverSocket.setReuseAddress(true);
		this.serverSocket.bind(new InetSocketAddress(port));
		// Copy-on-write lets broadcasts iterate while run() adds and removes sessions on another
		// thread.
		this.clients = new CopyOnWriteArrayList();
		// Core and maximum size are both 100 with an unbounded queue, so at most 100 sessions run
		// at once and any further ones wait in the queue.
		this.executor = new ThreadPoolExecutor(100, 100, 10, TimeUnit.SECONDS, new LinkedBlockingQueue(),new LowPriorityThreadFactory());
	}
	
	public void stopServer()
	{			
		stopped = true;
		for (Iterator iter = clients.iterator(); iter.hasNext();) {
			ClientSession client = (ClientSession)iter.next();
			if(client != null && !client.isStopped())
				client.stop();
		}	
		// shutdown() lets running sessions finish; their sockets were closed just above, so their
		// reads fail and they end.
		executor.shutdown();
		try {			
			if(serverSocket != null)
			{
				Log.d("SMART_KARAOKE_PLAYER", "serverSocket closed");
				serverSocket.close();
			}
		} catch (IOException e) {			
			e.printStackTrace();
		} 
	}
	
	public void broadcastByte(byte aByte)
	{
		for (Iterator iter = clients.iterator(); iter.hasNext();) {
			ClientSession client = (ClientSession)iter.next();
			if(client != null && !client.isStopped())
			{
				client.sendByte(aByte);
			}
		}
	}
	
	public void broadcastString(String aString)
	{
		for (Iterator iter = clients.iterator(); iter.hasNext();) {
			ClientSession client = (ClientSession)iter.next();
			if(client != null && !client.isStopped())
			{
				client.sendString(aString);
			}
		}
	}
	
	public void broadcastBoolean(boolean aValue)
	{
		for (Iterator iter = clients.iterator(); iter.hasNext();) {
			ClientSession client = (ClientSession)iter.next();
			if(client != null && !client.isStopped())
			{
				client.sendBoolean(aValue);
			}
		}
	}
	
	@Override
	public void run()
	{
		while(!stopped)
		{			
			try 
			{			
				ClientSession client = new ClientSession(serverSocket.accept(), handler);
				// Stopped sessions are pruned only when a new client connects; removing inside
				// this loop works because the iterator reads a snapshot.
				for (Object old : clients) {
					if (((ClientSession) old).isStopped())
						clients.remove(old);
				}
				clients.add(client);
				executor.execute(client);	
			}
			catch(RejectedExecutionException e) 
			{
				e.printStackTrace();
			} 
			catch (IOException e) 
			{
				try {
					if(serverSocket != null && !serverSocket.isClosed())
						serverSocket.close();} catch (IOException ex) {}
				e.printStackTrace();
				// Any accept failure, including the one caused by stopServer() closing the socket,
				// ends the server and interrupts running sessions.
				executor.shutdownNow();				
				break;
			} 
		}	
		handler = null;		
	}
}
