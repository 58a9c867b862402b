package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.control.VideoControl;

/**
 * Single shared camera screen. state is 0 when idle, 1 after New has started the player, and 2
 * once an image is held in imageData. Capture acts only in state 1 and Ok only in state 2.
 */
public final class PhotoCaptureScreen implements CommandListener {
	private static PhotoCaptureScreen instance;
	private ImController screenManager = ImController.getInstance();

	public String purpose;
	public String targetId;

	public byte[] imageData;

	private Canvas canvas;
	private Player player;
	private VideoControl videoControl;
	private boolean captureSupported;

	public boolean showImage;
	public Image previewImage;

	private static int backgroundColor = 0xFFFFFF;

	public short state;

	private Command backCommand = new Command("Back", Command.BACK, 1);
	private Command captureCommand = new Command("Capture", Command.SCREEN, 1);

	private Command newCommand = new Command("New", Command.SCREEN, 1);
	private Command locateCommand = new Command("Locate File", Command.SCREEN, 1);
	private Command okCommand = new Command("Ok", Command.SCREEN, 1);
	private String statusMessage;

	public static PhotoCaptureScreen getInstance() {
		if (instance == null) {
			instance = new PhotoCaptureScreen();
		}

		return instance;
	}

	public final void reset() {
		previewImage = null;
		imageData = null;
	}

	/**
	 * Swaps the picture-review commands for Capture and hides any preview while the viewfinder
	 * runs.
	 */
	private void startPlayer(String name) {
		statusMessage = null;

		canvas.removeCommand(newCommand);
		canvas.removeCommand(locateCommand);
		canvas.removeCommand(okCommand);
		canvas.addCommand(captureCommand);

		showImage = false;

		try {
			player = Manager.createPlayer(name);
			player.realize();
			videoControl = (VideoControl) player.getControl("VideoControl");

			videoControl.initDisplayMode(VideoControl.USE_DIRECT_VIDEO, canvas);

			try {
				videoControl.setDisplayLocation(0, 0);
				videoControl.setDisplaySize(GraphicsManager.getInstance().screenWidth,
						GraphicsManager.getInstance().screenHeight);
			} catch (MediaException me) {
				me.printStackTrace();
			}

			videoControl.setVisible(true);
			player.start();
		} catch (IOException ioe) {
			ioe.printStackTrace();
		} catch (MediaException me) {
			me.printStackTrace();

			if (player != null) {
				player.close();
				player = null;
			}
			if (videoControl != null) {
				videoControl = null;
			}

			// Falls back once to the video locator. The name check stops the recursion if that
			// locator fails too.
			if (!name.equals("capture://video")) {
				startPlayer("capture://video");
			}
		} catch (IllegalStateException ie) {
			ie.printStackTrace();
		}
	}

	/**
	 * The canvas and its commands are built only when it is null. Back and avatar upload null it,
	 * so the next call builds a fresh canvas.
	 */
	public final void showVideoScreen() {
		statusMessage = null;

		if (canvas == null) {
			canvas = new VideoCanvas(this);
			canvas.addCommand(backCommand);
			canvas.addCommand(newCommand);
			canvas.addCommand(locateCommand);
			canvas.addCommand(okCommand);
			canvas.setCommandListener(this);
		}

		ImController.getInstance().showScreen(canvas);

		// Without a snapshot-encodings property, captureSupported is left as it was. This method
		// only ever sets it to true. On Nokia and Sony it also needs supports.video.capture to be
		// "true".
		if (System.getProperty("video.snapshot.encodings") != null) {
			if (imageData != null) {
				imageData = null;
			}

			if ((screenManager.platform.startsWith("Nokia")) || (screenManager.platform.startsWith("Sony"))) {
				if ("true".equals(System.getProperty("supports.video.capture"))) {
					captureSupported = true;
				}
			} else {
				captureSupported = true;
			}
		}
	}

	/**
	 * Same setup as showVideoScreen, but it also resets state to 0 and records what the picture is
	 * for and its target id.
	 */
	public final void showPhotoScreen(String purpose, String id) {
		statusMessage = null;
		state = 0;
		this.purpose = purpose;
		this.targetId = id;

		if (canvas == null) {
			canvas = new VideoCanvas(this);
			canvas.addCommand(backCommand);
			canvas.addCommand(newCommand);
			canvas.addCommand(locateCommand);
			canvas.addCommand(okCommand);
			canvas.setCommandListener(this);
		}

		ImController.getInstance().showScreen(canvas);

		if (System.getProperty("video.snapshot.encodings") != null) {
			if (imageData != null) {
				imageData = null;
			}

			if ((screenManager.platform.startsWith("Nokia")) || (screenManager.platform.startsWith("Sony"))) {
				if ("true".equals(System.getProperty("supports.video.capture"))) {
					captureSupported = true;
				}
			} else {
				captureSupported = true;
			}
		}
	}

	public final void paint(Graphics g) {
		g.setColor(backgroundColor);
		g.fillRect(0, 0, canvas.getWidth(), canvas.getHeight());

		String text = null;

		if (captureSupported) {
			text = "Please Select a Photo.";
		} else {
			text = "Camera Not Accessible!";
		}

		// A pending status message replaces the default prompt.
		if (statusMessage != null) {
			text = statusMessage;
		}

		int textWidth = g.getFont().stringWidth(text);
		int textHeight = g.getFont().getHeight();
		g.setColor(0);
		// Centred text. For example, a 240-wide canvas with 100-wide text draws at x = 70.
		g.drawString(text, ((canvas.getWidth() - textWidth) / 2), ((canvas.getHeight() - textHeight) / 2), Graphics.LEFT | Graphics.TOP);

		if ((showImage) && (imageData != null)) {
			// Decoded once and cached. It stays cached until a new capture, reset, Back or Ok
			// clears previewImage.
			if (previewImage == null) {
				previewImage = Image.createImage(imageData, 0, imageData.length);
			}

			int width = previewImage.getWidth();
			int height = previewImage.getHeight();

			g.drawImage(previewImage, ((canvas.getWidth() - width) / 2), ((canvas.getHeight() - height) / 2), Graphics.LEFT | Graphics.TOP);
		}
	}

	/**
	 * "png" asks for the default encoding with getSnapshot(null). Other types request that
	 * encoding at the given size.
	 */
	public final void capturePhoto(int height, int width, String type) {
		try {
			byte[] rawshot = null;

			if (type.equals("png")) {
				rawshot = videoControl.getSnapshot(null);
			} else {
				rawshot = videoControl.getSnapshot("encoding=" + type + "&height=" + height + "&width=" + width);
			}

			System.gc();

			if (rawshot == null) {
				// A null snapshot is retried as jpeg at the source size, but only if a different
				// size was asked for. This stops the retry from repeating.
				if (height != videoControl.getSourceHeight() || width != videoControl.getSourceWidth()) {
					capturePhoto(videoControl.getSourceHeight(), videoControl.getSourceWidth(), "jpeg");
				}

				return;
			}

			// The player is closed after a successful capture. New must call startPlayer again
			// before another shot.
			player.stop();
			player.close();

			imageData = rawshot;
			previewImage = null;
			showImage = true;
			state = 2;

			canvas.removeCommand(captureCommand);
			canvas.addCommand(newCommand);
			canvas.addCommand(locateCommand);
			canvas.addCommand(okCommand);
			canvas.repaint();
		} catch (MediaException me) {
			me.printStackTrace();
			// Encoding or memory failures retry once as png at the source size. A failed png
			// attempt is not retried, which ends the recursion.
			if (!type.equals("png")) {
				capturePhoto(videoControl.getSourceHeight(),videoControl.getSourceWidth(), "png");
			}
		} catch (OutOfMemoryError oe) {
			oe.printStackTrace();
			System.gc();
			if (!type.equals("png")) {
				capturePhoto(videoControl.getSourceHeight(),videoControl.getSourceWidth(), "png");
			}
		}
	}

	private void uploadAvatar() {
		previewImage = null;

		if (imageData != null) {
			ImController.getInstance().enterFullScreen();
			GraphicsManager.getInstance().focusLastItem();

			ByteArrayOutputStream os = new ByteArrayOutputStream();

			try {
				// Frame layout is "AVATAR|SET|<decimal length>|<image bytes>|". A 2048-byte image
				// gives "AVATAR|SET|2048|" followed by the bytes and "|". The length comes first
				// because the binary may itself contain '|'.
				os.write("AVATAR|SET|".getBytes());
				os.write(String.valueOf(imageData.length).getBytes());
				os.write("|".getBytes());
				os.write(imageData);
				os.write("|".getBytes());
			} catch (IOException ioe) {
				ioe.printStackTrace();
			}

			ImController.getInstance().imSession.sendFrame(os.toByteArray());
			imageData = null;
			state = 0;
			// Dropping the canvas here makes the final repaint in commandAction a no-op.
			canvas = null;
		}
	}

	public final void commandAction(Command command, Displayable d) {
		// Commands are matched by identity, so these must be the same instances that were added to
		// the canvas.
		if (command.getCommandType() == Command.SCREEN) {
			if (command == captureCommand) {
				if (state == 1) {
                    CaptureThread bgThread = new CaptureThread(this);
					bgThread.start();
				} else {
					statusMessage = "Camera is not yet READY.";
				}
			} else if (command == okCommand) {
				if (state == 2) {
					if (purpose.equals("SharePhoto")) {
						if (imageData != null) {
							try {
								ImController.getInstance().imSession.sendPhoto(targetId, imageData.length, imageData);
							} catch (IOException ex) {
								ex.printStackTrace();
							}
						}
					} else if (purpose.equals("AVATAR_UPLOAD")) {
						uploadAvatar();
					} else {
						// For any purpose other than sharing or avatar upload, Ok only keeps a
						// 40x40 thumbnail in previewImage.
						Image image = Image.createImage(imageData, 0, imageData.length);
						previewImage = GraphicsUtil.scaleImage(image, 40, 40);
					}

					ImController.getInstance().enterFullScreen();
				} else {
					statusMessage = "No Image has been selected.";
				}
			} else if (command == newCommand) {
				state = 1;
				startPlayer("capture://image");
			} else if (command == locateCommand) {
				ImController.getInstance().enterFullScreen();
				ImController.getInstance().showFileList(purpose);
			}
		} else if (command.getCommandType() == Command.BACK) {
			// Image data is discarded only if a player exists. The preview is always dropped.
			if (player != null) {
				player.close();
				player = null;
				videoControl = null;

				imageData = null;
			}

			previewImage = null;
			state = 0;
			canvas = null;
			ImController.getInstance().enterFullScreen();
			GraphicsManager.getInstance().focusLastItem();
		}

		if (canvas != null) {
			canvas.repaint();
		}
	}
}
