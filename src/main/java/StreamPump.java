import java.io.FileOutputStream;
import java.io.InputStream;

/**
 * Thread that reads data from an InputStream and forwards it to a DataLine
 * until the stream is exhausted, then marks the end of the line.
 */
class StreamPump extends Thread {
	InputStream        input;
	DataLine           line;
	AudioStreamPlayer  host;
	FileOutputStream   output;
	
	
	public StreamPump(AudioStreamPlayer host,
	                  InputStream input,
	                  DataLine line)
	{
		this.host = host;
		this.input = input;
		this.line = line;
		// Fields are assigned before start(), so run() sees them; pumping begins before the
		// constructor returns.
		this.start();
	}
	
	
	/**
	 * Implementation of the run method providing pumping functionality.
	 * Copies data from the input stream to the line in chunks of 300 bytes.
	 */
	public void run() {
		// route bypass flag pass into local flag
		boolean bypass = AppSettings.bypassFlag;
		int pktLen;
		// use the data from provided InputStream connection and pass
		// it on line
		byte[] mixBuff = new byte[300];
		
		// and increase the priority for this thread
		Thread.currentThread().setPriority(
			Thread.currentThread().getPriority()+1);
		
		// The finally block also runs after the return in catch, so setEOF() is called when a read
		// or write fails too.
		try {
			// read the first chunk
			pktLen = input.read(mixBuff, 0, mixBuff.length);
			
			// when set, the length of the last read is checked before writing
			boolean checkLength = !bypass;
			
			// while we did have a positive result feed the line buffers
			while(true) {
				// Each read length is checked once. A positive length clears the flag so the next
				// pass writes that chunk, and the flag is set again after the next read.
				if(checkLength) {
					if(pktLen > 0) {
						checkLength = false;
						continue;
					}
					// A zero or -1 length ends the loop only when bypass is off.
					if(!bypass)
						break;
				} else {
					// normal mode, just write data to line
					line.write(mixBuff, pktLen);
					
					// read more from the request stream
					pktLen = input.read(mixBuff, 0, mixBuff.length);
				}
				
				Thread.yield();
				checkLength = true;
			}
		} catch(Exception e) {
			// a failing stream ends the pump
			return;
		} finally {
			// mark the end of stream, once it is reached
			line.setEOF();
		}
	}
}
