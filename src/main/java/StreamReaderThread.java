/*
 * Copies the network stream into a ring buffer in chunks of 33 frames, never past the buffer's
 * capacity, and moves the load indicator as it goes. While held it only sleeps in 10 ms steps. End
 * of input, an error, abort or a full capacity all end the loop, and the buffer's end is then
 * marked.
 */
import java.io.InputStream;

/**
 * 读取线程：把网络数据读入文件缓冲区，并移动载入指示
 */
class StreamReaderThread extends Thread {
	UrlAudioStreamer worker;
	InputStream input;
	RingBufferStream stream;
	/** 已载入到的位置，以滑动条像素计 (与startPos同单位) **/
	double loadedPos;
	boolean held;
	boolean abort;

	public StreamReaderThread(UrlAudioStreamer host, String name, UrlAudioStreamer worker,
			InputStream input, RingBufferStream stream) {
		super(name);
		this.worker = worker;
		this.input = input;
		this.stream = stream;
	}

	/**
	 * 读到缓冲区容量(内容长度，最多20秒)为止，然后标记数据结束
	 */
	public void run() {
		VPlayer player = worker.player;
		byte[] data = new byte[worker.frameSize * 33];
		int total = 0;
		try {
			while (!abort && total < stream.capacity) {
				if (held) {
					Thread.sleep(10);
					continue;
				}
				// The length is capped so that total never passes capacity.
				int n = input.read(data, 0, Math.min(data.length, stream.capacity - total));
				if (n == -1) break;
				stream.write(data, n);
				total += n;
				// The integer division counts whole frames only: with frameSize 18, 40 bytes make
				// 2 frames.
				loadedPos = total / worker.frameSize * player.pixelsPerFrame;
				if (PlayerConfig.showSeekBar) player.moveIndicator(player.leftMargin + (int) loadedPos);
			}
		} catch (Exception ex) {
		}
		// Outside the try, so the end is marked on every way out of the loop.
		stream.setEOF();
	}

	/** true: 暂停读取; false: 继续 **/
	public void stopped(boolean hold) {
		held = hold;
	}

	public void aborted() {
		abort = true;
	}
}
