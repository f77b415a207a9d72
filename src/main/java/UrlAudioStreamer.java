/*
 * Streams audio from a URL. The constructor opens the connection, sizes the data in 18-byte
 * frames, fills in the player's length and time fields, then starts a control thread whose first
 * pass calls startPlay. startPlay has a StreamReaderThread copy the network input into one
 * RingBufferStream, skips to the chosen frame, starts an AudioDecoderThread that fills a second
 * buffer, and begins playback once that buffer is full or ended. Stop, pause and endOfVoice act on
 * those shared buffers and flags.
 */
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.security.AccessController;

import sun.audio.AudioPlayer;

/**
 * 连接到远程网络，并播放声音
 */
class UrlAudioStreamer implements  Runnable{	
	public static int guard;
	VPlayer player;
	public final boolean DEBUG=false;
	/**主控进程**/
	Thread thread;

	StreamReaderThread reader;
	AudioDecoderThread decoder;

	RingBufferStream stream;
	RingBufferStream playBuffer;
	final int frameSize = 18;
	public final int DONE = 1;

	/**
	 * Play buffer capacity, 45 * 176 = 7920 bytes; startPlay waits for this many decoded bytes
	 * before playback.
	 */
	private  final int bufferSize = 45 * 176;

	private URL url; // The URL to connect to.
	private URLConnection connection; // The URLConnection object.

	int startPos;
	long startFrame;
	long bytesSkipped;


	private String urlString;
	
	InputStream input; // Input stream
	boolean ended=false;
	
	boolean waiting;
	boolean running;
	boolean started;
	boolean stopRequested;
	volatile boolean stopped;
	boolean playing;
	
	String logTag = decode("");

    /**
     * 打开网络地址，计算该数据流的长度和时长
     * 并启动主控线程播放声音
     * @throws MalformedURLException,IOException
     * @param  player, 数据字段管理
     * @param  seekPos, 开始播放位置?
     * @param  urlString, 网络地址
     */
	public UrlAudioStreamer(VPlayer player,int seekPos,String urlString) throws
        MalformedURLException, IOException {
		this.player=player;
		this.startPos=seekPos;
		this.urlString=urlString;

		running=true;
		playing=false;
		reader = null;
		decoder = null;
		stream=null;
		playBuffer = null;

		url = null;
		connection = null;
		input = null;

		try {
			player.evalScript(PlayerConfig.loadingText);

			url = new URL(urlString);
		} catch (MalformedURLException ex) {
			player.report(this.logTag + '.'+ ex.getLocalizedMessage());
			System.err.println(decode(""));
			// Reported and rethrown, so no connection or control thread is created.
			throw ex;
		}
		try {
			connection = url.openConnection();
			input = connection.getInputStream();
			player.unlockControls();
			player.contentLength = connection.getContentLength();
			player.totalFrames = player.contentLength / frameSize;

			// An unknown (negative) length or more than maxDuration*33 frames is replaced by that
			// cap, and contentLength is recomputed from it; 18000 bytes otherwise gives 1000
			// frames.
			if (player.contentLength < 0 || player.totalFrames > PlayerConfig.maxDuration * 33) {

				player.totalFrames = PlayerConfig.maxDuration * 33;
				player.contentLength = player.totalFrames * frameSize;
			}
			player.duration = (player.totalFrames * PlayerConfig.SECONDS_PER_FRAME);
			// Clock split: a duration of 3725 seconds gives 5 seconds, 2 minutes and, being at
			// least 3600, 1 hour.
			player.totalSeconds = (int) player.duration % 60;

			player.totalMinutes = (int) (player.duration / 60) % 60;
			if (player.duration >= 3600) {
				player.totalHours = (int) (player.duration / 3600);
			}

			player.updateElapsedTime();

			player.pixelsPerFrame = ((double) player.sliderWidth) / player.totalFrames;

			// Sized to the whole content; the reader fills it from input and the decoder reads
			// from it.
			stream = new RingBufferStream(this,this,1, player.contentLength);

            stream.reset();

		} catch (IOException ex) {
			player.report(this.logTag+'.'+ ex.getLocalizedMessage());
			System.err.println(
                    decode("")
                    + ex.getLocalizedMessage());
			throw ex;
		}

		thread = new Thread(this);
		thread.setName(decode(""));

		thread.start();
	}
    
	/**
     * 由主控线程运行，循环处理开始播放和停止请求
     */
	public void run() {
		// Polls every 10 ms; started makes startPlay run only on the first pass, and a pending
		// stop aborts the decoder before stopPlay tears down the buffers.
		while (running) {
			try {
                Thread.sleep(10);
            } catch (Exception ex) {}

			if (!started) {
                started = true;
                if (!playing) {
        			startPlay();
                }
            }

			if (stopRequested) {
				if (decoder != null) {
					decoder.aborted();
				}
				stopRequested = false;
				stopPlay();
			}
        }
	}
    
    /**
     * 开始播放
     */
	public synchronized void startPlay() {
        
		playing=true;
		// An earlier decoder and play buffer are closed so a restart begins with fresh ones.
		if (decoder != null) { 
			try {
				decoder.aborted();
				if(decoder.input!=null){
					decoder.input.close();
					decoder.input=null;
				}

				if(decoder.output!=null){
					decoder.output.close();
					decoder.output=null;
				}
			}catch (Exception ex) {
			}

			decoder = null;
		}

		if (playBuffer != null) {
			try {
				playBuffer.close();
				playBuffer=null;
			} catch (IOException ex2) {
			}
		}

		stopped=false;

		try  {
				playBuffer = new RingBufferStream(this,this, 0,bufferSize);
				playBuffer.reset();
				ended=false;
				// The reader is created once; on later starts this waits, showing the buffering
				// text, until it has loaded past startPos or finished.
				if(reader==null) {
					reader = new StreamReaderThread(this,decode(""),
                        this, input, stream);
					reader.start();
				} else if(reader.isAlive()) {
					// 等待读取线程读到开始播放的帧或读取结束
					while(startPos>=(int)reader.loadedPos && reader.isAlive()) {
						if(stopped) break;
						try{
	                        player.evalScript(PlayerConfig.bufferingText);
	                        waiting=true;
							Thread.sleep(10);
						}catch(InterruptedException iex) {
						}
					}
				}

				if(stopped) {
					playing=false;
					return ;
				}

				// Maps slider pixels to a frame: sliderWidth 200, totalFrames 1000 and startPos 50
				// give frame 250, so 4500 bytes are skipped.
				startFrame=startPos*player.totalFrames/player.sliderWidth;
				bytesSkipped=stream.skip_bytes(startFrame*frameSize);

				if(decoder==null) {
					decoder = new AudioDecoderThread(this,decode(""),this,stream,playBuffer);
					decoder.start();
				}

				waiting=false;
            
				// 等待播放缓冲区填满或数据结束
				while(playBuffer.available < bufferSize&&!stopped&&!this.playBuffer.eof) {
					try{
						Thread.sleep(10);}
					catch(InterruptedException iex) {}
				}

				playing=false;
				if(stopped) {
					return ;
				}

				player.evalScript(PlayerConfig.playStatusText);
				AccessController.doPrivileged(new PrivilegedPlayAction(this));
				return ;
        }catch(Exception ex) {
			playing=false;
			player.report(this.logTag+'.'+ ex.getLocalizedMessage());
		}
    }
    
	/**
     * 结束播放
     */
	public synchronized  void stopPlay() {
		// Set first so the wait loops in startPlay give up; playback is stopped before the decoder
		// and buffer are closed.
		stopped=true;

		if (playBuffer != null) {
			try {
				AudioPlayer.player.stop(playBuffer);
			} catch (Exception ioe) {System.out.println(
                    decode(""));}
		}

		if (decoder != null) {
			if(decoder.isAlive()) {
				decoder.aborted();
			}
			try {
				if(decoder.input != null){
                    decoder.input.close();
				    decoder.input=null;
                }
                
				if(decoder.output != null){
                    decoder.output.close();

				    decoder.output = null;
                }
			} catch (Exception ex) {
			}
			decoder = null;
		}

		if (playBuffer != null) {
			try {
				playBuffer.close();
				playBuffer = null;
			} catch (IOException ex2) {
			}
		}
        
		System.gc();
		player.repaint();
	}

    /**
     * 声音数据播放完毕时结束播放
     */
	public void endOfVoice(String endreason) {
		// Acts only once, and only after the play buffer is drained.
		if(ended||playBuffer.available!=0) return ;
			ended=true;
			decoder.aborted();
            player.STOP_PLAY();
            player.clearPlayState();
	}

    /**
     * 暂停
     */
	public void setPause() {
		if(reader!=null){

			if(reader.isAlive()) {
				reader.stopped(true);
			}
			stream.paused=true;
		}
		// The play buffer is paused even when no reader exists.
		playBuffer.paused=true;
	}
    
    /**
     * 继续
     */
	public void cancelPause() {
		if(reader!=null){
			if(reader.isAlive()){
				reader.stopped(false);
			}

			stream.paused=false;
		}
		playBuffer.paused=false;
	}

    public void setStartPos(int seekPos) {
		startPos=seekPos;
	}

    /**
     * 按字符位置循环异或还原字符串
     */
    private static String decode(String str) {
        char[] chars = str.toCharArray();
        int j = chars.length;
        int i = 0;
        while (i < j) {
            char c = chars[i];
            switch (i%5) {
                case 0:
                  c = (char) (c ^ 98);
                  break;
                case 1:
                  c = (char) (c ^ 103);
                  break;
                case 2:
                  c = (char) (c ^ 107);
                  break;
                case 3:
                  c = (char) (c ^ 119);
                  break;
                default:
                  c = (char) (c ^ 32);
                  break;
            }

            chars[i] = c;
            i++;
        }

    return new String(chars);
  }
}
