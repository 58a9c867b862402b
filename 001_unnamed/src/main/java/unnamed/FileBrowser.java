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
	public ChatController theme;
	public int itemHeight;
	private Command backCommand;
	public String currentPath;
	public List list;
	public int previewMode;
	public String extension;
	public Form previewForm;
	public Image previewImage;

	private Command viewCommand;
	private Command uploadCommand;
	private Command sendCommand;

	public FileBrowser(boolean imageOrAudioMode, int previewMode)
	{
		this.theme = ChatController.getInstance();
		this.itemHeight = GameScreen.smallFont.getHeight() + 4;
		this.backCommand = new Command("Back", 2, 1);
		this.currentPath = "/";
		this.list = new List(currentPath, 3); // implicit list
		this.extension  = "jpeg";
		this.previewForm = null;
		this.previewImage = null;
		this.viewCommand = new Command("View", 8, 1);
		this.uploadCommand = new Command("Upload", 4, 1);
		this.sendCommand = new Command("Send", 4, 1);
		this.imageMode = imageOrAudioMode;
		this.previewMode = previewMode;
	}

	public final void commandAction(Command command, Displayable displayable)
	{
		if (command == this.uploadCommand)
		{
			BrowserScreen ItemP = this.theme.getBrowserPage();
			if (this.theme.capturedPhoto != null)
			{
				ItemP.setItemImage(this.previewImage);
			}
			this.theme.restoreCanvas();
		}
		else
		{
			if (command == this.viewCommand)
			{
				List list = (List) displayable;
				String string = list.getString(list.getSelectedIndex());
				new Thread (new Runnable()
				{  // directories are entered, files are opened
					private final String fileName;
					private final FileBrowser owner;
					{
						this.owner = FileBrowser.this;
						this.fileName = string;
					}
					public final void run()
					{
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
							owner.theme.restoreCanvas ();
						}
					}
				}).start();
			}
			else if (command == this.backCommand)
			{
				this.theme.restoreCanvas();
			}
			else if (command == this.sendCommand)
			{
				this.theme.restoreCanvas ();
				YBMidlet.sendImagetoSender(ChatScreen.selectedContact, this.extension);
			}
		}
	}

	public final void loadFiles()
	{
		if (System.getProperty ("microedition.io.file.FileConnection.version") == null)
		{
			return;
		}
		try
		{
			FileConnection fileConnection = null;
			if (this.currentPath.equals("/"))
			{
				Enumeration enumeration = FileSystemRegistry.listRoots();
				this.list.deleteAll();
				this.list.setTitle( this.currentPath );
				while (enumeration.hasMoreElements())
				{
					String fileName;
					if ( (fileName = (String) enumeration.nextElement()).charAt (fileName.length() - 1) == '/' )
					{
						this.list.append(fileName, this.theme.getImage("dirIcon"));
					}
					else
					{
						this.list.append( fileName,this.theme.getImage ( "imageIcon" ) );
					}
				}
			}
			else
			{
				Enumeration enumeration = (fileConnection = (FileConnection) Connector.open (new StringBuffer ().append ("file:///").append (this.currentPath).toString(),1)).list ("*", false);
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
					this.list.append(fileName, this.theme.getImage("dirIcon") );
				}
				if (this.imageMode)
				{
					Enumeration enumeration2 = fileConnection.list();

					while (enumeration2.hasMoreElements()) // looking for images
					{
						String fileName;

						if (((String) (fileName = (String) enumeration2.nextElement())).charAt(((String) fileName).length() - 1) != '/')
						{
							if (fileName.indexOf(".jp") == -1 && fileName.indexOf(".JP") == -1)
							{
								if (fileName.indexOf(".png") != -1)
								{
									this.list.append(fileName, this.theme.getImage("imageIcon"));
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
					Enumeration enumeration2 = fileConnection.list();
					while (enumeration2.hasMoreElements())
					{
						String fileName;
						if (((String) (fileName = (String) enumeration2.nextElement())).charAt(((String) fileName).length() - 1) != '/')
						{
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

			this.list.setSelectCommand (this.viewCommand);
			this.list.addCommand(this.backCommand);
			this.currentPath.equals("/");
			this.list.setCommandListener( this );
			if (fileConnection != null)
			{
				fileConnection.close();
			}
			this.theme.showDisplayable(this.list);
		}
		catch (IOException iOException)
		{
			iOException.printStackTrace();
		}
		catch (SecurityException securityException)
		{
			this.theme.restoreCanvas();
			this.theme.pushDialog("ALERT","","You are not authorized to access the restricted API","");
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

	public final void changeDirectory(String string)
	{
		if (this.currentPath.equals("/"))
		{
			if (string.equals(".."))
			{
				return;
			}
			this.currentPath = string;
		}
		else if (string.equals("..")) // go up one directory
		{
			int n;
			if ((n = this.currentPath.lastIndexOf('/',this.currentPath.length() - 2)) != -1)
			{
				this.currentPath = this.currentPath.substring(0,n + 1);
			}
			else
			{
				this.currentPath = "/";
			}
		}
		else
		{
			this.currentPath = new StringBuffer().append(this.currentPath).append(string).toString();
		}
		this.loadFiles();
	}

	private void previewFile(String string)
	{
		this.extension = string.substring(string.indexOf("."),string.length());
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
			InputStream inputStream = (fileConnection = (FileConnection) Connector.open(new StringBuffer().append("file:///").append(this.currentPath).append(string).toString(), Connector.READ)).openInputStream();
			long l;
			if ((l = fileConnection.fileSize()) <= 51200L)
			{
				int onc = 0;
				byte[] arrby2;
				byte[] arrby3 = new byte[0];
				while (onc < l) // read the file in 1024-byte chunks
				{
					byte[] arrby4 = new byte[1024];
					int n = inputStream.read(arrby4,0,1024);
					arrby2 = new byte[arrby3.length + 1024];
					System.arraycopy(arrby3,0,arrby2,0,onc);
					System.arraycopy(arrby4,0,arrby2,onc,n);
					arrby3 = arrby2;
					onc += n;
				}
				if (this.previewForm != null)
				{
					this.previewForm.deleteAll();
					this.previewForm = null;
				}
				this.previewForm = new Form(string);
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
					long tm;
					long useedMemory = (((tm = Runtime.getRuntime().totalMemory()) - Runtime.getRuntime().freeMemory() ) * 100) / tm;

					if (useedMemory >= 75L) // scale the image down when memory use is high
					{
						this.previewImage = YBMidlet.resize(arrby3,this.theme.canvas.getWidth() / 2,this.theme.canvas.getHeight() / 2);
					}
					else
					{
						this.previewImage = Image.createImage(arrby3,0,onc);
					}
				}
				else if (this.previewMode == 3)
				{
					this.previewImage = YBMidlet.resize(arrby3,this.itemHeight * 3,this.itemHeight * 3);
				}
				this.theme.capturedPhoto = arrby3;
				this.previewForm.append(this.previewImage);
				this.theme.showDisplayable(this.previewForm);
			}
			else
			{
				Alert alert = new Alert("YehBA*","File is too large to send...Choose another file",this.theme.getImage("toplogo"),AlertType.INFO);
				this.theme.showDisplayable(alert);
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

	public static void openEntry(FileBrowser fileBrowser, String string)
	{
		fileBrowser.previewFile(string);
	}
}
/* Local Variables:                     */
/* java-backup-style: gnu               */
/* End:                                 */
