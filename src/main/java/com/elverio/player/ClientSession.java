/*
 * Serves one connected client on its own socket. run() polls for one-byte commands about every
 * half second and reads each command's arguments. It then either forwards them to the Handler as a
 * Message whose what equals the command code, or writes a reply directly. The send methods push
 * tagged values to the same client from other threads and do nothing while the sending flag is
 * set. A session ends when stop() closes the socket, on command 15, after a long run of
 * end-of-stream reads, or when run() hits an exception.
 */
package com.elverio.player;

import android.os.Environment;
import android.os.Handler;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.util.UUID;

public class ClientSession implements Runnable {

	private Socket socket = null;
	private Handler handler;
	/**
	 * The streams are set only in run(), so a send made before that throws inside its try and is
	 * just printed.
	 */
	private InputStream input;
	private DataInputStream dataInput;
	private OutputStream output;
	private DataOutputStream dataOutput;
	/**
	 * Set by stop() and read by run's loop and by the server's broadcasts; nothing clears it
	 * again, so a session runs only once.
	 */
	private boolean stopped;
	/**
	 * True while command 1 streams the song file; stop() and the send methods skip their work
	 * then, so no other bytes are mixed into the file data.
	 */
	private boolean sending;
	
	public ClientSession(Socket socket, Handler handler)
	{
		this.socket = socket;
		this.handler = handler;
		this.stopped = false;
		this.sending = false;
	}
	
	/**
	 * Does nothing while sending is true. Otherwise it marks the session stopped and closes the
	 * socket, which makes a blocked read in run() throw and end the loop.
	 */
	public void stop()
	{
		if(!sending)
		{
			this.stopped =  true;
			try {				
				if(socket != null && !socket.isClosed())
					socket.close();
			} catch (IOException e) {		
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * Frames the value as tag 8 followed by the byte, two bytes in all.
	 */
	public void sendByte(byte aByte)
	{
		if(!sending)
		{
			try {					        						     
			    dataOutput.write(8);
			    dataOutput.write(aByte);
			    dataOutput.flush();	
			} catch (Exception e) {	
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * Writes tag 14, a four-byte big-endian byte count and the bytes in the default charset; null
	 * or empty sends count 0 and no body. For example, "ab" goes out as 14, 0, 0, 0, 2, 'a', 'b'.
	 */
	public void sendString(String aString)
	{
		if(!sending)
		{
			try {					        						     
				if(aString != null && aString.length() != 0)
				{
					dataOutput.write(14);
					byte [] bytes = aString.getBytes();
					dataOutput.writeInt(bytes.length);
					dataOutput.write(aString.getBytes());
				}
				else
				{
					dataOutput.write(14);
					dataOutput.writeInt(0);
				}
			    dataOutput.flush();	
			} catch (Exception e) {	
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * Tag 19, then 1 for true or 0 for false.
	 */
	public void sendBoolean(boolean aValue)
	{
		if(!sending)
		{
			try {					        						     
			    dataOutput.write(19);
			    dataOutput.write(aValue ? 1 : 0);
			    dataOutput.flush();	
			} catch (Exception e) {	
				e.printStackTrace();
			}
		}
	}
	
	public boolean isStopped()
	{
		return stopped;
	}
	
	/**
	 * Reads up to length bytes in chunks of at most 64000 and stops early at end of stream, so the
	 * result can be shorter than asked. The chunk is at least one byte, so length 0 returns an
	 * empty array. Length 100000 reads 64000, then 36000.
	 */
	private byte[] readBytes(int length) throws IOException
	{
		ByteArrayOutputStream collected = new ByteArrayOutputStream(Math.min(length, 64000));
		byte[] chunk = new byte[Math.min(Math.max(length, 1), 64000)];
		while(collected.size() < length)
		{
			int n = dataInput.read(chunk, 0, Math.min(chunk.length, length - collected.size()));
			if(n == -1)
				break;
			collected.write(chunk, 0, n);
		}
		return collected.toByteArray();
	}
	
	@Override
	public void run() {
		try 
		{					
			// Streams are opened here on the pool thread, before any command is read.
			input = socket.getInputStream();
			dataInput = new DataInputStream(input);
			output = socket.getOutputStream();
			dataOutput = new DataOutputStream(output);
			// Counts consecutive end-of-stream reads. At 100 reads, about 50 seconds at the 500 ms
			// pace, the loop acts as if command 15 had arrived.
			int emptyCount = 0;			
			while(!stopped) 
			{
				// The sleep paces every command, so each one is handled at most about twice per
				// second.
				Thread.sleep(500);
				byte command = 0;
				int received = dataInput.read();				
				// A -1 from read() casts to byte -1, which matches no case, so end of stream only
				// feeds the counter.
				command = (byte)received;
				if(received == -1)
					emptyCount++;
				else
					emptyCount = 0;
				if(emptyCount >= 100)
				{
					command = 15;
					emptyCount = 1;
				}				
				switch (command) 
				{
					// Reply: tag 1, file length, data format, the raw file, then an int 0, the
					// vocal track, a scoring flag of 1 or 0, and finally the queue ids as a tag-14
					// string.
					case 1: // send song database file					
						sending = true;						
						File f = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/com.elverio/songs.dat");							
						FileInputStream fis = new FileInputStream(f);						
						int count = 0;
						byte [] buffer = new byte[64000];// create a byte array for buffering.
						try {
							dataOutput.writeByte(1);
							// The length is cast to int, so the header holds only for files below
							// 2^31 bytes.
							dataOutput.writeInt((int)f.length());
							dataOutput.writeInt(ElveRioPlayerApplication.songDataFormat);
							while ((count = fis.read(buffer)) != -1) {
							  dataOutput.write(buffer,0,count); // write the data in the buffer 
							}
						} finally {
							fis.close();
						}
						dataOutput.writeInt(0);
						dataOutput.writeInt(MainActivity.vocalTrack);						
						dataOutput.writeInt(MainActivity.scoringEnabled ? 1 : 0);
						// This must be cleared before sendString, which does nothing while sending
						// is true.
						sending = false;
						sendString(SongQueue.getInstance().joinIds());
						dataOutput.flush();						
						handler.obtainMessage(1).sendToTarget();
						break;
					// Waits up to three 100 ms polls for a four-byte int, then reads it anyway;
					// readInt blocks if the bytes are still missing. The int goes to the Handler
					// as arg1 of message 2.
					case 2:						 
						int index = -1;
						count = 0;
						while(true)
						{	
							if(dataInput.available() >= 4)
								break;
							if(count == 3)
								break;
							Thread.sleep(100);
							count++;
						}
						index = dataInput.readInt();							
						handler.obtainMessage(2, index, 0).sendToTarget();
						break;
					// Same wait-and-read steps as command 2, sent as message 3.
					case 3:							
						index = -1;
						count = 0;
						while(true)
						{	
							if(dataInput.available() >= 4)
								break;
							if(count == 3)
								break;
							Thread.sleep(100);
							count++;
						}
						index = dataInput.readInt();								
						handler.obtainMessage(3, index, 0).sendToTarget();
						break;
					// Commands 4 to 7 carry no arguments and are forwarded as bare messages.
					case 4:
						handler.obtainMessage(4).sendToTarget();
						break;
					case 5:
						handler.obtainMessage(5).sendToTarget();
						break;
					case 6:
						handler.obtainMessage(6).sendToTarget();
						break;
					case 7:
						handler.obtainMessage(7).sendToTarget();
						break;
					// Reads one byte, 0 to 255, as arg1, or -1 if the stream has ended.
					case 8:
						int track = -1;
						count = 0;
						while(true)
						{	
							if(dataInput.available() >= 1)
								break;
							if(count == 3)
								break;
							Thread.sleep(100);
							count++;
						}
						track = dataInput.read();						
						handler.obtainMessage(8, track, 0).sendToTarget();
						break;
					// Commands 9 to 13 each forward one int as arg1 of the message with their own
					// code.
					case 9:						
						count = 0;
						while(true)
						{	
							if(dataInput.available() >= 4)
								break;
							if(count == 3)
								break;
							Thread.sleep(100);
							count++;
						}
						int pos = dataInput.readInt();
						handler.obtainMessage(9, pos, 0).sendToTarget();
						break;	
					case 10:  						
						count = 0;
						while(true)
						{	
							if(dataInput.available() >= 4)
								break;
							if(count == 3)
								break;
							Thread.sleep(100);
							count++;
						}
						pos = dataInput.readInt();						
						handler.obtainMessage(10, pos, 0).sendToTarget();
						break;	
					case 11:						
						count = 0;
						while(true)
						{	
							if(dataInput.available() >= 4)
								break;
							if(count == 3)
								break;
							Thread.sleep(100);
							count++;
						}
						pos = dataInput.readInt();						
						handler.obtainMessage(11, pos, 0).sendToTarget();
						break;	
					case 12:						
						count = 0;
						while(true)
						{	
							if(dataInput.available() >= 4)
								break;
							if(count == 3)
								break;
							Thread.sleep(100);
							count++;
						}
						pos = dataInput.readInt();						
						handler.obtainMessage(12, pos, 0).sendToTarget();
						break;	
					case 13:						
						count = 0;
						while(true)
						{	
							if(dataInput.available() >= 4)
								break;
							if(count == 3)
								break;
							Thread.sleep(100);
							count++;
						}
						pos = dataInput.readInt();							
						handler.obtainMessage(13, pos, 0).sendToTarget();
						break;	
					// Command 15 is also produced by the idle counter above.
					case 15: // socket close request
						stop();						
						break;
					case 16:
						handler.obtainMessage(16).sendToTarget();
						break;
					case 17:
						handler.obtainMessage(17).sendToTarget();					
						break;						
					// Reads a duration int and a byte length. A negative length throws, which ends
					// the session through the outer catch. It then reads that many bytes as a
					// default-charset string and sends the duration as arg1 and the text as obj. A
					// short stream yields a shorter string.
					case 18:						
						count = 0;						
						while(true)
						{
							if(dataInput.available() >= 4)
								break;
							if(count == 3)
								break;
							Thread.sleep(100);
							count++;
						}
						int duration = dataInput.readInt();						
						int length = dataInput.readInt();						
						if(length < 0)
							throw new IOException("Invalid length: " + length);
						count = 0;
						while(true)
						{
							if(dataInput.available() >= 4)
								break;
							if(count == 3)
								break;
							Thread.sleep(100);
							count++;
						}																	
						String message = new String(readBytes(length));						
						handler.obtainMessage(18, duration, 0, message).sendToTarget();
						break;	
					// Commands 19 and 21 each forward one raw byte as arg1.
					case 19:						
						count = 0;
						while(true)
						{	
							if(dataInput.available() >= 1)
								break;
							if(count == 3)
								break;
							Thread.sleep(100);
							count++;
						}
						int enabled = dataInput.read();						
						handler.obtainMessage(19, enabled, 0).sendToTarget();
						break;
					case 20:
						handler.obtainMessage(20).sendToTarget();
						break;
					case 21:
						count = 0;
						while(true)
						{	
							if(dataInput.available() >= 1)
								break;
							if(count == 3)
								break;
							Thread.sleep(100);
							count++;
						}
						int tone = dataInput.read();						
						handler.obtainMessage(21, tone, 0).sendToTarget();
						break;				
					// Reads a four-byte size, then copies that many bytes into a new uniquely
					// named jpg in the temp folder. Size 150000 reads up to 64000, then up to
					// 64000, then at most the last 22000.
					case 22: // receive image into temp folder
						count = 0;
						while(true)
						{
							if(dataInput.available() >= 4)
								break;
							if(count == 3)
								break;
							Thread.sleep(100);
							count++;
						}
						length = dataInput.readInt();
						byte [] byteArray = new byte[64000]; // create a byte array for reading.
						String path = Environment.getExternalStorageDirectory() + "/com.elverio/temp/" + UUID.randomUUID().toString() + ".jpg";
		                FileOutputStream fos = new FileOutputStream(new File(path));		                	                
		                int sum = 0;
		                try {
		                	while(sum < length)
		                	{
		                		int n = 0;
		                		if(sum + 64000 > length)
		                			n = dataInput.read(byteArray, 0, length - sum);
		                		else
		                			n = dataInput.read(byteArray);
		                		fos.write(byteArray, 0, n);
		                		sum += n;		                	
		                	}
		                	fos.flush();
		                } finally {
		                	fos.close();
		                	// A picture cut short is not kept.
		                	if(sum < length)
		                		new File(path).delete();
		                }
						// Only reached after the loop has counted the full size; the path goes as
						// obj of message 22.
						handler.obtainMessage(22, path).sendToTarget();						
						break;
					// Replies directly with tag 23 and the installed version code, without using
					// the Handler.
					case 23:
						int versionCode = ElveRioPlayerApplication.getInstance().getPackageManager()
						.getPackageInfo(ElveRioPlayerApplication.getInstance().getPackageName(), 0).versionCode;
						dataOutput.writeByte(23);
						dataOutput.writeInt(versionCode);
						dataOutput.flush();
						break;
					// Version name goes out as tag 24, byte count, then bytes, the same layout
					// sendString uses with its own tag.
					case 24:
						String versionName = ElveRioPlayerApplication.getInstance().getPackageManager()
						.getPackageInfo(ElveRioPlayerApplication.getInstance().getPackageName(), 0).versionName;
						dataOutput.writeByte(24);
						dataOutput.writeInt(versionName.getBytes().length);
						dataOutput.write(versionName.getBytes());
						dataOutput.flush();
						break;
					// Cases 25 and 26 reply with one of two address strings in the same
					// length-prefixed layout.
					case 25:
						String networkString = ElveRioPlayerApplication.getNetworkInfo().firstAddress;
						dataOutput.writeByte(25);
						dataOutput.writeInt(networkString.getBytes().length);
						dataOutput.write(networkString.getBytes());
						dataOutput.flush();
						break;
					case 26:
						networkString = ElveRioPlayerApplication.getNetworkInfo().secondAddress;
						dataOutput.writeByte(26);
						dataOutput.writeInt(networkString.getBytes().length);
						dataOutput.write(networkString.getBytes());
						dataOutput.flush();
						break;
					case 27: // response maximum volume
						dataOutput.writeByte(27);
						dataOutput.writeInt(MainActivity.maxVolume);
						dataOutput.flush();
						break;
					case 28: // response current volume
						dataOutput.writeByte(28);
						dataOutput.writeInt(MainActivity.currentVolume);
						dataOutput.flush();
						break;
				}
			}
		} 
		catch (Exception e) {e.printStackTrace(); } 		
		// A session that ends on an error closes its socket too.
		sending = false;
		// sending is reset first, because stop() would otherwise skip the close after a failed
		// file transfer.
		stop();
		handler = null;		
	}
}
