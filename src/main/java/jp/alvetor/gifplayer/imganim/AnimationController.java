package jp.alvetor.gifplayer.imganim;

import android.graphics.Bitmap;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

/**
 * アニメーションの制御を担当するクラスです。
 */
public class AnimationController {

	/**
	 * アニメーションのハンドルです。
	 *
	 */
	public interface AnimationHandle {
	}

	/**
	 * アニメーションのイベントを受け取ります。
	 *
	 */
	public interface AnimationListener {
		/**
		 * アニメーションを取得します。
		 * @param worker {@link AnimationWorker} ハンドル
		 * @return アニメーション、null:失敗
		 */
		abstract public Animation2 fetchAnimation(AnimationHandle worker);

		/**
		 * アニメーションを開始する直前に呼ばれます。
		 *
		 * @param worker {@link AnimationWorker} ハンドル
		 */
		abstract public void onStart(AnimationHandle worker);

		/**
		 * アニメーションを終了するときに呼ばれます。
		 *
		 * @param worker {@link AnimationWorker} ハンドル
		 */
		abstract public void onStop(AnimationHandle worker);

		/**
		 * 一時停止されたときに呼ばれます。
		 *
		 * @param worker {@link AnimationWorker} ハンドル
		 */
		abstract public void onPause(AnimationHandle worker);

		/**
		 * 一時停止から再開されたときに呼ばれます。
		 *
		 * @param worker {@link AnimationWorker} ハンドル
		 */
		abstract public void onResume(AnimationHandle worker);

		/**
		 * 背景色を決定します。
		 *
		 * @return ARGB の値
		 */
		abstract public int getBackgroundColor();

		/**
		 * サイズを取得します。
		 *
		 * @param worker {@link AnimationWorker} ハンドル
		 * @param bounds 出力データ、具体的には[width, height]の2要素の配列
		 * @return true:成功、false:失敗
		 */
		abstract boolean fetchSize(AnimationHandle worker, int[] bounds);

		/**
		 * メモリ不足のときに、キャッシュを使わない読み込みへ切り替えるかを判定します。
		 *
		 * @param worker {@link AnimationWorker} ハンドル
		 * @param frameIndex フレーム番号
		 * @return true:切り替えて続行、false:処理を終了
		 */
		abstract boolean canDecode(AnimationHandle worker, int frameIndex);

		/**
		 * フレームの準備が出来ました。
		 *
		 * @param worker {@link AnimationWorker} ハンドル
		 * @param frame フレーム
		 * @param frameIndex フレーム番号
		 * @param paused true:一時停止中
		 */
		abstract void onFrameReady(
				AnimationHandle worker,
				Bitmap frame,
				int frameIndex,
				boolean paused);

		/**
		 * ループの終わりです。
		 *
		 * @param worker {@link AnimationWorker} ハンドル
		 * @param frameCount フレーム数
		 * @param restarting true:再読み込み中
		 */
		abstract void onLoopEnd(
				AnimationHandle worker,
				int frameCount,
				boolean restarting);
		
		/**
		 * 処理の状態を表すコードを通知します。
		 * 
		 * @param worker {@link AnimationWorker} ハンドル
		 * @param code 通知するコード
		 */
		abstract public void onStatusChanged(AnimationHandle worker, int code);
	}

	/**
	 * フレーム管理です。
	 *
	 */
	private static class FrameSlot {

		/** ビットマップ */
		public Bitmap bitmap;

		/** 時間 */
		public float duration;

		/**
		 * @param bitmap ビットマップ
		 */
		public FrameSlot(Bitmap bitmap) {
			this.bitmap = bitmap;
		}

		public void recycle() {
			// Nulling the bitmap makes a second recycle a no-op.
			if(bitmap != null) {
				bitmap.recycle();
				bitmap = null;
			}
		}
	}

	/**
	 * アニメーションの処理を担当します。
	 *
	 * 非同期で動作させるにはスレッドに渡します。
	 */
	public static class AnimationWorker implements
			Runnable, AnimationHandle {

		/**
		 * ワーカーの参照です。<br>
		 */
		private static final class WorkerRef {

			private AnimationWorker worker;

			private Thread thread;

			/**
			 * Captures the thread running startPlayback, which is the monitor that wait and
			 * notifyAll use.
			 */
			public WorkerRef(AnimationWorker worker) {
				this.worker = worker;
				this.thread = Thread.currentThread();
			}

			/**
			 * インスタンスを破棄します。
			 */
			public void release() {
				this.worker = null;
				this.thread = null;
			}
		}
		
		/**
		 * 最後に開始したインスタンスの参照です。
		 */
		private static WorkerRef	currentRef = null;
		
		/**
		 * リスナーです。
		 */
		private AnimationListener listener;

		/**
		 * 開始待ちのリスナーの弱参照です。
		 */
		private WeakReference<AnimationListener> listenerRef;

		/**
		 * アニメーションを処理するフレームです。
		 * 
		 * 2枚をスワップして用います。
		 */
		private Bitmap[] frameBuffers = new Bitmap[2];
		
		/** 一時停止中に表示を待っているフレーム */
		private Bitmap pendingFrame;
		/** 最後に表示したフレーム */
		private Bitmap	displayedFrame;

		/** 速度(0.1-4.0) */
		private float speed = 1.0f;

		/** フレームのサイズ [幅, 高さ] */
		protected int[] frameSize = new int[2];

		/**
		 * フレーム情報を保存しておきます。
		 * 再読み込み中でないときに参照します。
		 */
		private List<FrameSlot> frames = new ArrayList<FrameSlot>();

		/** 描画中のフレーム番号 */
		private int frameIndex;

		/** 一時停止 */
		private volatile boolean paused;

		/** 読み込み中断 */
		private volatile boolean interrupted;

		/** スレッドの待機要求 */
		private volatile boolean waitRequested;

		/**
		 * 再生モード
		 */
		private volatile PlayMode mode = PlayMode.NONE;

		/**
		 * 再生モードです。
		 *
		 */
		private enum PlayMode {
			/** デフォルト */
			NONE,
			/** 次のフレーム */
			NEXT,
			/** 前のフレーム */
			PREVIOUS,
			/** 次のフレーム（予約） */
			RESERVE_NEXT,
			/** 前のフレーム（予約） */
			RESERVE_PREVIOUS,
		}

		/** 再読み込み中 */
		protected boolean restarting;

		/** 処理中フラグ */
		private boolean active;

		/** スレッドの開始遅延 */
		private long delay;

		/** スレッドの起動を待つ */
		private volatile boolean pendingStart;

		/** アニメーションのリソース破棄 */
		private volatile boolean released;

		/**
		 * リスナーに通知します。
		 *
		 * @param code 通知するコード
		 */
		private void notifyListener(int code) {
			if(this.listener != null) {
				this.listener.onStatusChanged(this, code);
			}
		}

		/**
		 * アニメーションのモード切替えをリクエストします。
		 *
		 * @param next モード
		 */
		private void requestMode(PlayMode next) {
			if(!this.active) {
				return;
			}
			if(next == null) {
				return;
			}
			// Only NEXT and PREVIOUS are accepted. While playing they become RESERVE_ modes, which
			// the loop promotes to the real mode only after the in-flight frame is delivered or
			// held. A paused step therefore starts from a settled frame.
			switch(next) {
			case NEXT:
				if(!this.paused) {
					next = PlayMode.RESERVE_NEXT;
				}
				break;
			case PREVIOUS:
				if(!this.paused) {
					next = PlayMode.RESERVE_PREVIOUS;
				}
				break;
			default:
				throw new RuntimeException();
			}
			this.mode = next;
			this.pause();
		}

		/**
		 * アニメーションを開始します。
		 *
		 * @param listener リスナー
		 * @param delay スレッド起動の遅延
		 * @return true:アニメーションを最後まで処理しました
		 */
		private synchronized boolean startPlayback(
				AnimationListener listener,
				long delay) {

			if(listener == null) {
				return false;
			}

			// Cancels the last started worker and wakes its thread in case it is blocked in wait,
			// so it can leave its loop.
			// Read once: the running worker may null currentRef when it finishes.
			WorkerRef ref = currentRef;
			if(ref != null) {
				// 別のインスタンスが生きていれば停止させる。
				synchronized(ref) {
					try {
						ref.worker.cancel();
					} catch(Exception e) {
					}

					try {
						synchronized(ref.thread) {
							ref.thread.notifyAll();
						}
					} catch(Exception e) {
					}
				}
			}

			synchronized(AnimationWorker.class) {
				// このタイミングで新しいインスタンスを参照させる。
				currentRef = new WorkerRef(this);

				this.active = true;
				this.interrupted = false;

				this.listener = listener;
				Animation2 animation = null;
				try {
					// 初期化処理
					animation = listener.fetchAnimation(this);
					if(animation == null) {
						return false;
					}
					this.frames.clear();
					this.restarting = false;
					this.paused = false;

					// アニメーションを開始します。
					if(!animation.open()) {
						// Codes reported: 1 open failed, 5 no size or a non-positive size, 3
						// further loop refused, 4 negative duration, 6 out of memory declined.
						notifyListener(1);
						return false;
					}
					// サイズを取得します。
					if(!listener.fetchSize(this, frameSize)
							|| frameSize[0] <= 0 || frameSize[1] <= 0) {
						notifyListener(5);
						return false;
					}
					// 背景色を設定します。
					animation.setBackground(listener.getBackgroundColor());
					// 構成を取得します。
					final Bitmap.Config config = animation.getConfig();
					this.pendingFrame = null;
					// -1 means no frame has been shown yet.
					this.frameIndex = -1;
					// 前のフレームが生きていれば破棄します。
					recycleBuffers();
	
					// アニメーションを開始します。
					listener.onStart(this);
					
					try {
						// 少し待機します。
						if(delay != 0) {
							Thread.sleep(delay);
						}
	
						int result;
						float duration = 0;
						Thread t = Thread.currentThread();
	
						// 最後にフレームを描画した時刻
						long lastTime = 0;
						// 次のフレームまでの待ち時間（ナノ秒）
						long waitTime = 0;
						// 読み込んだフレーム数
						int frameCount = 0;
						// ループ済みかどうか（0:初回）
						int loopCount = 0;
						// 描画するフレーム
						int idx = 0;
						// バックバッファの選択用
						int backBufferIndex = 0;
						while(!this.interrupted && !t.isInterrupted()) {
							// Set by requestWait. The thread blocks on its own monitor until
							// notifyThread or a new startPlayback calls notifyAll. The flag is
							// cleared on both sides of the wait.
							if(this.waitRequested) {
								this.waitRequested = false;
								try {
									synchronized(t) {
										t.wait();
									}
								} catch(InterruptedException e) {
									break;
								}
								this.waitRequested = false;
								if(this.interrupted) {
									break;
								}
							}
							if(this.paused) {
								// Only NEXT and PREVIOUS advance while paused. NONE and the
								// RESERVE_ modes idle in 30 ms steps once the next frame is held,
								// which they decode first if the pause came with none in flight.
								switch(this.mode) {
								case NEXT:
									break;
								case PREVIOUS:
									// Frames are not cached while restarting, so there is nothing
									// to step back to.
									if(this.restarting) {
										continue;
									}
									// idx is already one past the frame on screen, so stepping
									// back subtracts 2. Before the first loop completes it clamps
									// to 0; after that it wraps around from the last frame (idx is
									// 0 when the last frame is on screen, 1 for the first frame).
									if(idx - 2 < 0) {
										if(loopCount == 0) {
											idx = 0;
										} else {
											idx = idx - 2 + frameCount;
										}
									} else {
										idx -= 2;
									}
									this.pendingFrame = null;
									break;
								default:
									if(this.pendingFrame != null) {
										Thread.sleep(30);
										continue;
									}
								}
							}
							// 表示待ちのフレームを描画します。
							if(this.pendingFrame != null) {
								this.displayedFrame = pendingFrame;
								this.pendingFrame = null;
								this.frameIndex = idx;
								idx++;
								listener.onFrameReady(
										this,
										this.displayedFrame,
										this.frameIndex,
										paused);
	
								lastTime = System.nanoTime();
								waitTime = (long)(duration * 1e9f);
							}
	
							// フレームがバッファに達しているか
							if(loopCount == 0 && idx >= frameCount) {
								try {
									result = animation.readFrame(this.restarting);
								} catch(Animation2.ReadException e) {
									result = 2;
								}
							} else {
								if(idx >= frameCount) {
									if(animation.accepts(restarting)) {
										idx = 0;
										result = -1;
									} else {
										notifyListener(3);
										return false;
									}
								} else {
									result = -1;
								}
							}
							// readFrame returns 0 for nothing to show, 1 for a new frame and 2 for
							// the end of a loop. -1 is set only here, to show or decode frame idx
							// again. A ReadException is handled as the end of a loop.
							switch(result) {
							case 0:
								break;
							case 2:
								// ループの終わりです。
								if(loopCount == 0) {
									listener.onLoopEnd(this, frameCount, this.restarting);
								}
								if(animation.accepts(restarting)) {
									// A single frame has nothing to animate, so playback ends as
									// completed.
									if(frameCount <= 1) {
										return true;
									}
									// All frames are cached at this point, so the source is
									// closed. While restarting it stays open because every frame
									// is decoded from it again.
									if(this.restarting == false) {
										animation.close();
									}
									idx = 0;
									loopCount = 1;
									break;
								}
								notifyListener(3);
								return false;
							// Deliberately falls through to default so the newly read frame is
							// fetched and shown.
							case 1:
								// フレーム数をインクリメント
								frameCount++;
							default:
								// フレームを取得します。
								FrameSlot next = null;
								// Cached bitmaps and durations are reused only when not
								// restarting.
								if(!this.restarting && frames.size() > idx) {
									// 作成済みのフレームを用います。
									this.frameBuffers[backBufferIndex] = frames.get(idx).bitmap;
									duration = frames.get(idx).duration;
								} else {
									if(!this.restarting) {
										boolean overflow = false;
										try {
											this.frameBuffers[backBufferIndex] = Bitmap.createBitmap(
													frameSize[0],
													frameSize[1],
													config);
											next = new FrameSlot(this.frameBuffers[backBufferIndex]);
											frames.add(next);
										} catch (OutOfMemoryError e) {
											overflow = true;
										}
										// メモリ不足のときはキャッシュを使わない読み込みに切り替えます。
										if(overflow) {
											// Out of memory: the listener chooses between giving
											// up (code 6) and switching to two alternating buffers
											// with no cache. recycleFrames keeps the displayed
											// bitmap alive.
											if(listener.canDecode(this, frameIndex)) {
												restarting = true;
												recycleFrames();
												frameBuffers[0] = null;
												System.gc();
												this.frameBuffers[0] = Bitmap.createBitmap(
														frameSize[0],
														frameSize[1],
														config);
												this.frameBuffers[1] = Bitmap.createBitmap(
														frameSize[0],
														frameSize[1],
														config);
											} else {
												notifyListener(6);
												return false;
											}
										}
									} else {
										// 2枚のバッファを交互に用います。
										backBufferIndex ^= 0x1;
									}
									float nextTime = animation.decodeFrame(idx, this.frameBuffers[backBufferIndex]);
									// A negative duration ends playback with code 4. A zero
									// duration is shown for 100 ms.
									if(nextTime < 0.0f) {
										// 異常値
										notifyListener(4);
										return false;
									}
									if(nextTime == 0.0f) {
										// 100ms
										nextTime = 0.1f;
									}
	
									if(next != null) {
										// 時間を保存しておきます。
										next.duration = nextTime;
									}
									duration = nextTime;
								}
	
								// 表示時刻まで待機します。
								while(!this.interrupted) {
									float sleep = (waitTime / speed);
									long t0 = System.nanoTime();
									if(!(sleep > (t0 - lastTime))) {
										break;
									}
									if(this.paused) {
										break;
									}
								}

								// While paused, the new frame is held in pendingFrame and
								// delivered on the next step. A PREVIOUS step shows it at once and
								// keeps the previously shown frame pending.
								if(this.paused
										&& this.mode != PlayMode.PREVIOUS) {
									// 一時停止中は表示せずに保留します。
									this.pendingFrame = this.frameBuffers[backBufferIndex];
								} else {
									if(this.mode == PlayMode.PREVIOUS) {
										this.pendingFrame = this.displayedFrame;
									}
	
									this.frameIndex = idx;
									idx++;
									this.displayedFrame = this.frameBuffers[backBufferIndex];
									listener.onFrameReady(this, this.displayedFrame, this.frameIndex, paused);
								}
	
								lastTime = System.nanoTime();
								waitTime = (long)(duration * 1e9f);
								switch(this.mode) {
								case RESERVE_NEXT:
									this.mode = PlayMode.NEXT;
									break;
								case RESERVE_PREVIOUS:
									this.mode = PlayMode.PREVIOUS;
									break;
								default:
									this.mode = PlayMode.NONE;
									break;
								}
								// The short sleep also lets a thread interrupt end the loop
								// through InterruptedException.
								Thread.sleep(1);
							}
						}
						return true;
					} catch(Exception e) {
						return false;
					}
				} finally {
					// Runs on every exit path. It releases the shared reference, frees the bitmaps
					// and calls onStop before the listener is dropped.
					synchronized(currentRef) {
						currentRef.release();
						currentRef = null;
					}
					this.active = false;
					this.recycleFrames();
					if(animation != null) {
						animation.close();
					}
					this.listener.onStop(this);
					this.listener = null;
					this.displayedFrame = null;
					this.frameIndex = -1;
					if(pendingFrame != null) {
						pendingFrame.recycle();
					}
					if(frameBuffers != null) {
						for(Bitmap b : frameBuffers) {
							if(b != null) {
								b.recycle();
							}
						}
					}
				}
			}
		}

		/**
		 * フレームを破棄します。
		 */
		private void recycleFrames() {
			for(FrameSlot f : frames) {
				// The bitmap on screen is skipped so the listener is not left holding a recycled
				// frame.
				if(f.bitmap != this.displayedFrame) {
					f.recycle();
				}
			}
			this.frames.clear();
		}

		private void recycleBuffers() {
			if(this.frameBuffers != null) {
				for(Bitmap b : frameBuffers) {
					// Buffers may alias cached frames that were already recycled.
					if(b != null && !b.isRecycled()) {
						b.recycle();
					}
				}
			}
		}

		public void cancel() {
			this.interrupted = true;
		}

		public void setSpeed(float speed) {
			// Zero or negative becomes 0.1 and anything above 4 becomes 4. Values between 0 and
			// 0.1 are kept as given.
			if(speed <= 0.0f) {
				speed = 0.1f;
			} else if(speed > 4.0f) {
				speed = 4.0f;
			}
			this.speed = speed;
		}

		public void scheduleLoad(AnimationListener listener, long delay) {
			if(listener == null) {
				return;
			}
			if(this.listenerRef != null) {
				this.listenerRef.clear();
			}
			this.delay = delay;
			this.listenerRef = new WeakReference<AnimationListener>(listener);
			this.pendingStart = true;
			// Stops any running playback so run() can pick up the new listener. Only a weak
			// reference is kept, so a listener collected before start is skipped.
			this.interrupted = true;
		}

		public void shutdown() {
			this.pendingStart = false;
			this.interrupted = true;
			this.released = true;
		}

		public int getFrameIndex() {
			return this.frameIndex;
		}

		public boolean isRestarting() {
			return this.restarting;
		}

		public void requestWait() {
			if(this.active) {
				this.waitRequested = true;
			}
		}

		public void togglePause() {
			// アクティブになっていなければ処理しない。
			if(!this.active) {
				return;
			}
			if(this.paused) {
				this.resume();
			} else {
				this.pause();
			}
		}

		public void pause() {
			// アクティブになっていなければ処理しない。
			if(!this.active) {
				return;
			}
			this.paused = true;
			if(this.listener != null) {
				this.listener.onPause(this);
			}
		}

		public void resume() {
			// アクティブになっていなければ処理しない。
			if(!this.active) {
				return;
			}
			this.paused = false;
			this.mode = PlayMode.NONE;
			if(this.listener != null) {
				this.listener.onResume(this);
			}
		}

		public void next() {
			requestMode(PlayMode.NEXT);
		}

		public void previous() {
			// Without a cache, earlier frames cannot be shown again.
			if(this.restarting) {
				// 前のフレームが保存されていない
				return;
			}
			requestMode(PlayMode.PREVIOUS);
		}

		@Override
		public synchronized void run() {
			try {
				while(!Thread.currentThread().isInterrupted()
						&& !this.released) {
					if(this.waitRequested) {
						this.waitRequested = false;
						synchronized(Thread.currentThread()) {
							Thread.currentThread().wait();
						}
						this.waitRequested = false;
					}
					Thread.sleep(10);
					// 起動待ちの状態ならロードを開始する。
					if(this.pendingStart && this.listenerRef.get() != null) {
						AnimationListener listener = this.listenerRef.get();
						this.listenerRef.clear();
						this.listenerRef = null;
						this.pendingStart = false;
						
						this.startPlayback(listener, this.delay);
						continue;
					}
					Thread.sleep(100);
				}
			} catch(InterruptedException e) {
			}
			// After run() ends, frames and frameBuffers are null and this worker cannot play
			// again.
			recycleBuffers();
			this.frameBuffers = null;
			if(this.pendingFrame != null) {
				if(!this.pendingFrame.isRecycled()) {
					this.pendingFrame.recycle();
				}
				this.pendingFrame= null;
			}
			this.recycleFrames();
			this.frames = null;
			System.gc();
		}
	}

	private Thread thread;
	private AnimationWorker worker = new AnimationWorker();

	public AnimationHandle startAnimation(AnimationListener listener, long delay)  {
		if(worker == null) {
			return null;
		}
		worker.scheduleLoad(listener, delay);
		// Only one thread is started. Later calls hand the new listener to the same worker.
		if(thread == null) {
			thread = new Thread(worker);
			thread.start();
		}
		return worker; 
	}
	
	/**
	 * After stop, every method here does nothing and startAnimation returns null.
	 */
	public void stop() {
		// 裏の処理を終了します。
		if(thread != null) {
			if(thread.isAlive()) {
				thread.interrupt();
			}
			thread = null;
		}
		if(worker != null) {
			worker.shutdown();
			worker = null;
		}
	}

	public void setSpeed(float speed) {
		if(worker == null) {
			return;
		}
		worker.setSpeed(speed);
	}
	
	public void requestWait() {
		if(thread != null && worker != null) {
			worker.requestWait();
		}
	}
	
	public void notifyThread() {
		if(thread != null && worker != null) {
			synchronized(thread) {
				thread.notifyAll();
			}
		}
	}

	public void togglePause() {
		if(worker == null) {
			return;
		}
		worker.togglePause();
	}
	
	public void pause() {
		if(worker == null) {
			return;
		}
		worker.pause();
	}

	public void next() {
		if(worker == null) {
			return; 
		}
		worker.next();
	}
	
	public void previous() {
		if(worker == null) {
			return;
		}
		worker.previous();
	}

	public void cancel() {
		if(worker == null) {
			return;
		}
		worker.cancel();
	}

	public int getFrameIndex() {
		if(worker == null) {
			return -1;
		}
		return worker.getFrameIndex();
	}
	
	public boolean isRestarting() {
		if(worker == null) {
			return false;
		}
		return worker.isRestarting();
	}
}
