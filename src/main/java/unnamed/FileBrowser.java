package unnamed;

import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;
import javax.microedition.io.file.FileSystemRegistry;
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;

import org.d3s.ybjava.midlet.YBMidlet;

// Browses the file system and lists image or audio files for preview or selection.
public final class FileBrowser implements CommandListener
{
	public boolean imageMode = true; // otherwise audio files are listed
	public ChatController app;
	/**
	 * Row height from the small font plus 4; previewMode 3 uses three of these as the thumbnail
	 * size.
	 */
	public int itemHeight;
	private Command backCommand;
	public String currentPath;
	public List list;
	/**
	 * 3 adds Upload and makes a thumbnail; 1 makes a full preview with Send; any other value also
	 * gets Send.
	 */
	public int previewMode;
	/**
	 * Set by previewFile from the chosen file's name and passed on when Send is pressed.
	 */
	public String extension;
	public Form previewForm;
	public Image previewImage;

	private Command viewCommand;
	private Command uploadCommand;
	private Command sendCommand;

	public FileBrowser(boolean imageOrAudioMode, int previewMode)
	{
		this.app = ChatController.getInstance();
		this.itemHeight = GameScreen.smallFont.getHeight() + 4;
		this.backCommand = new Command("Back", Command.BACK, 1);
		this.currentPath = "/";
		this.list = new List(currentPath, List.IMPLICIT);
		this.extension  = "jpeg";
		this.previewForm = null;
		this.previewImage = null;
		this.viewCommand = new Command("View", Command.ITEM, 1);
		this.uploadCommand = new Command("Upload", Command.OK, 1);
		this.sendCommand = new Command("Send", Command.OK, 1);
		this.imageMode = imageOrAudioMode;
		this.previewMode = previewMode;
	}

	public final void commandAction(Command command, Displayable displayable)
	{
		if (command == this.uploadCommand)
		{
			BrowserScreen browserPage = this.app.getBrowserPage();
			// capturedPhoto is set by previewFile, so the image goes to the browser page only
			// after a preview has loaded.
			if (this.app.capturedPhoto != null)
			{
				browserPage.setItemImage(this.previewImage);
			}
			this.app.restoreCanvas();
		}
		else
		{
			if (command == this.viewCommand)
			{
				List list = (List) displayable;
				// The selection is read on the callback thread; all file access then runs on a new
				// thread.
				String selectedName = list.getString(list.getSelectedIndex());
				new Thread (new Runnable()
				{  // directories are entered, files are opened
					private final String fileName;
					private final FileBrowser owner;
					{
						this.owner = FileBrowser.this;
						this.fileName = selectedName;
					}
					public final void run()
					{
						// A name ending in "/" or equal to ".." is treated as a directory.
						if (fileName.endsWith("/") || (fileName.equals("..")))
						{
							owner.changeDirectory(fileName);
						}
						else if (owner.imageMode)
						{
							FileBrowser.openEntry(owner, fileName);
						}
						else
						{
							// use the chosen audio file as the alert tone
							AppState.getInstance().defaultTone = new StringBuffer ().append ("file:///").append (owner.currentPath).append (fileName)  .toString();
							AppState.getInstance().defaultSound = fileName;
							AlertSound.getInstance().setTone(AppState.getInstance().defaultTone);
							owner.app.restoreCanvas ();
						}
					}
				}).start();
			}
			else if (command == this.backCommand)
			{
				this.app.restoreCanvas();
			}
			else if (command == this.sendCommand)
			{
				this.app.restoreCanvas ();
				// Uses the extension left by the last previewFile call.
				YBMidlet.sendImagetoSender(ChatScreen.selectedContact, this.extension);
			}
		}
	}

	public final void loadFiles()
	{
		// Returns without showing anything when the file connection API is not available.
		if (System.getProperty ("microedition.io.file.FileConnection.version") == null)
		{
			return;
		}
		try
		{
			FileConnection fileConnection = null;
			if (this.currentPath.equals("/"))
			{
				// At the root, lists the registry's roots; those ending in "/" get the directory
				// icon.
				Enumeration enumeration = FileSystemRegistry.listRoots();
				this.list.deleteAll();
				this.list.setTitle( this.currentPath );
				while (enumeration.hasMoreElements())
				{
					String fileName;
					if ( (fileName = (String) enumeration.nextElement()).charAt (fileName.length() - 1) == '/' )
					{
						this.list.append(fileName, this.app.getImage("dirIcon"));
					}
					else
					{
						this.list.append( fileName,this.app.getImage ( "imageIcon" ) );
					}
				}
			}
			else
			{
				// The directory is listed twice: the first pass adds only subdirectories after
				// "..", the second adds files. Directories therefore come before files.
				Enumeration enumeration = (fileConnection = (FileConnection) Connector.open (new StringBuffer ().append ("file:///").append (this.currentPath).toString(),Connector.READ)).list ("*", false);
				this.list.deleteAll();
				this.list.setTitle( this.currentPath );
				this.list.append("..", null);
				while (enumeration.hasMoreElements())
				{
					String fileName;
					if ( (fileName = (String) enumeration.nextElement()).charAt (fileName.length() - 1) != '/' )
					{
						continue;
					}
					this.list.append(fileName, this.app.getImage("dirIcon") );
				}
				if (this.imageMode)
				{
					Enumeration files = fileConnection.list();

					while (files.hasMoreElements()) // looking for images
					{
						String fileName;

						if ((fileName = (String) files.nextElement()).charAt(fileName.length() - 1) != '/')
						{
							// ".jp" or ".JP" covers jpg and jpeg in either case. ".png" and ".gif"
							// are matched in lower case only, and any other file is not listed.
							if (fileName.indexOf(".jp") == -1 && fileName.indexOf(".JP") == -1)
							{
								if (fileName.indexOf(".png") != -1)
								{
									this.list.append(fileName, this.app.getImage("imageIcon"));
								}
								else if (fileName.indexOf(".gif") != -1)
								{
									this.list.append(fileName, ChatController.tinyIcon(7822657));
								}
							}
							else
							{
								this.list.append(fileName, ChatController.tinyIcon(4429112));
							}
						}
					}
				}
				else
				{
					Enumeration files = fileConnection.list();
					while (files.hasMoreElements())
					{
						String fileName;
						if ((fileName = (String) files.nextElement()).charAt(fileName.length() - 1) != '/')
						{
							// Only names containing ".mid", ".amr" or ".wav" are listed.
							if (fileName.indexOf(".mid") != -1)
							{
								this.list.append(fileName, ChatController.tinyIcon(65467));
							}
							else if (fileName.indexOf(".amr") != -1)
							{
								this.list.append(fileName, ChatController.tinyIcon(AppConstants.colorMuted));
							}
							else if (fileName.indexOf(".wav") != -1)
							{
								this.list.append(fileName, ChatController.tinyIcon(AppConstants.colorPanel));
							}
						}
					}
				}
			}

			// Commands and the listener are attached again after every reload.
			this.list.setSelectCommand (this.viewCommand);
			this.list.addCommand(this.backCommand);
			this.list.setCommandListener( this );
			// fileConnection stays null at the root, where no connection is opened.
			if (fileConnection != null)
			{
				fileConnection.close();
			}
			this.app.showDisplayable(this.list);
		}
		catch (IOException iOException)
		{
			iOException.printStackTrace();
		}
		catch (SecurityException securityException)
		{
			// On a permission refusal, returns to the canvas and shows a dialog.
			this.app.restoreCanvas();
			this.app.pushDialog("ALERT","","You are not authorized to access the restricted API","");
		}
		catch (OutOfMemoryError outOfMemoryError)
		{
			outOfMemoryError.printStackTrace();
		}
		catch(Exception exception)
		{
			exception.printStackTrace();
		}
	}

	public final void changeDirectory(String name)
	{
		// At "/", choosing "E:/" sets currentPath to "E:/", and ".." is ignored without a reload.
		if (this.currentPath.equals("/"))
		{
			if (name.equals(".."))
			{
				return;
			}
			this.currentPath = name;
		}
		else if (name.equals("..")) // go up one directory
		{
			int slash;
			// Searching from length-2 skips the trailing slash. "E:/Pics/" finds "/" at 2 and
			// becomes "E:/"; "E:/" finds none and returns to "/".
			if ((slash = this.currentPath.lastIndexOf('/',this.currentPath.length() - 2)) != -1)
			{
				this.currentPath = this.currentPath.substring(0,slash + 1);
			}
			else
			{
				this.currentPath = "/";
			}
		}
		else
		{
			this.currentPath = new StringBuffer().append(this.currentPath).append(name).toString();
		}
		this.loadFiles();
	}

	private void previewFile(String fileName)
	{
		// The extension runs from the first "." to the end: "pic.jpg" gives ".jpg", then ".jpeg";
		// "a.b.png" gives ".b.png". A name with no "." throws, and the generic handler catches it.
		this.extension = fileName.substring(fileName.indexOf("."),fileName.length());
		if (this.extension.toLowerCase().indexOf("jp") != -1)
		{
			this.extension = ".jpeg";
		}
		if (this.previewImage != null)
		{
			this.previewImage = null;
		}
		try
		{
			FileConnection fileConnection;
			InputStream inputStream = (fileConnection = (FileConnection) Connector.open(new StringBuffer().append("file:///").append(this.currentPath).append(fileName).toString(), Connector.READ)).openInputStream();
			long fileSize;
			// Files over 51200 bytes only raise an alert.
			if ((fileSize = fileConnection.fileSize()) <= 51200L)
			{
				int bytesRead = 0;
				byte[] grown;
				byte[] fileBytes = new byte[0];
				// Each pass grows the array by 1024 bytes and copies the chunk at offset
				// bytesRead. For 2500 bytes, reads of 1024, 1024 and 452 leave bytesRead at 2500
				// in a 3072-byte array, so the array is longer than the file.
				while (bytesRead < fileSize) // read the file in 1024-byte chunks
				{
					byte[] chunk = new byte[1024];
					int chunkLength = inputStream.read(chunk,0,1024);
					grown = new byte[fileBytes.length + 1024];
					System.arraycopy(fileBytes,0,grown,0,bytesRead);
					System.arraycopy(chunk,0,grown,bytesRead,chunkLength);
					fileBytes = grown;
					bytesRead += chunkLength;
				}
				if (this.previewForm != null)
				{
					// The previous preview form is emptied and replaced by a new one.
					this.previewForm.deleteAll();
					this.previewForm = null;
				}
				this.previewForm = new Form(fileName);
				this.previewForm.addCommand(this.backCommand);
				if (this.previewMode == 3)
				{
					this.previewForm.addCommand(this.uploadCommand);
				}
				else
				{
					this.previewForm.addCommand(this.sendCommand);
				}
				this.previewForm.setCommandListener(this);
				if (this.previewMode == 1)
				{
					long total;
					// Used memory as a percentage of the total: 3 MB used of 4 MB gives 75, which
					// triggers a half-canvas resize.
					long memoryUsage = (((total = Runtime.getRuntime().totalMemory()) - Runtime.getRuntime().freeMemory() ) * 100) / total;

					if (memoryUsage >= 75L) // scale the image down when memory use is high
					{
						this.previewImage = YBMidlet.resize(fileBytes,this.app.canvas.getWidth() / 2,this.app.canvas.getHeight() / 2);
					}
					else
					{
						// Passes bytesRead as the length, so the padding at the end of fileBytes
						// is ignored.
						this.previewImage = Image.createImage(fileBytes,0,bytesRead);
					}
				}
				else if (this.previewMode == 3)
				{
					// Thumbnail is a square three rows tall.
					this.previewImage = YBMidlet.resize(fileBytes,this.itemHeight * 3,this.itemHeight * 3);
				}
				// Holds the whole grown array, including the padding past bytesRead.
				this.app.capturedPhoto = fileBytes;
				this.previewForm.append(this.previewImage);
				this.app.showDisplayable(this.previewForm);
			}
			else
			{
				Alert alert = new Alert("YehBA*","File is too large to send...Choose another file",this.app.getImage("toplogo"),AlertType.INFO);
				this.app.showDisplayable(alert);
			}
			inputStream.close();
			fileConnection.close();
		}
		catch (OutOfMemoryError outOfMemoryError)
		{
			outOfMemoryError.printStackTrace();
		}
		catch (Exception exception)
		{
			exception.printStackTrace();
		}
	}

	/**
	 * Gives the Runnable in commandAction a way to reach the private previewFile.
	 */
	public static void openEntry(FileBrowser fileBrowser, String fileName)
	{
		fileBrowser.previewFile(fileName);
	}
}
/* Local Variables:                     */
/* java-backup-style: gnu               */
/* End:                                 */
