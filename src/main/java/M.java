import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;
import javax.microedition.lcdui.Ticker;
import javax.microedition.midlet.MIDlet;

/**
 * MIDlet with one form for a number and a message text; Send posts them as an HTTP form and then
 * shows a result form.
 */
public class M extends MIDlet implements CommandListener
{
	Form mainForm;
	Form resultForm;
	Command send;
	Command back;
	Command infoCommand; 	 
	TextField phoneField;
	TextField contentField;
	Ticker banner;
	Alert info;
	String phones = null;
	String contents = null;
	String page;
	String remainingText;
	int remainingCount;
  	

 
	public M()
	{  	
		String h="h",n="n",g="g"; 
		banner = new Ticker("www.authorsite.example");		
		send = new Command("G\u01b0\u0309i", Command.OK,0);
		infoCommand =  new Command("Thông tin",Command.HELP,2);
        	back = new Command("Tr\u01a1\u0309 v\u00ea\u0300", Command.BACK, 1);
		mainForm = new Form("G\u01b0\u0309i tin nh\u0103\u0301n");
		mainForm.setTicker(banner);
		info = new Alert("T"+h+"ô"+n+g+" tin","\u0110\u01b0\u01a1\u0323c ta\u0323o b\u01a1\u0309i Hoa Mai - wapsite.example , m\u01a1\u0300i ba\u0323n ghe\u0301 th\u0103m !",null,AlertType.WARNING);

		phoneField = new  TextField("S\u00f4\u0301 \u0111i\u00ea\u0323n thoa\u0323i:",null,30,TextField.PHONENUMBER);
		contentField = new TextField("N\u00f4\u0323i dung:","\n\n"+"http://wapsite.example",5000, TextField.ANY);
				
	}



  	public void startApp()		// starts when the application is started or resumed by application manager
	{
		mainForm.deleteAll();		// on a resume, the fields are still on the form
		mainForm.append(phoneField);
		mainForm.append(contentField);
		

		
				
		mainForm.addCommand(infoCommand);
		mainForm.addCommand(send);
		mainForm.addCommand(back);
	        mainForm.setCommandListener(this);          // registers this MIDlet as the command listener
		Display.getDisplay(this).setCurrent(mainForm); 	// sets mainForm as current displayable.

                        
	}
	public void pauseApp() {}
	public void destroyApp(boolean unconditional) {}
	

	/**
	 * Both fields are read on every command, not only on Send.
	 */
	public void commandAction(Command c, Displayable s)
	{
		phones = phoneField.getString();
		contents = contentField.getString();
				
		if (c==send)
		{

			
			// Numbers shorter than 3 characters get only an alert and no request is made.
			if(phones.length() < 3)
			{	// Neu nhu so dien thoai ngan qua, hien alert cho biet..
				Alert warn = new Alert("Phone number","wapsite.example : Chi\u0309 \u0111\u01b0\u01a1\u0323c g\u01b0\u0309i cho s\u00f4\u0301 cu\u0309a Viettel th\u00f4i s\u00ea\u0301p a\u0323 ",null,AlertType.WARNING);
				Display.getDisplay(this).setCurrent(warn);
			}
		
			else
			{
				// The network work runs on its own thread, so that it does not block the UI's event thread.
				new Thread()
				{
					public void run()
					{
					try
					{							

							HttpConnection checkCCN = (HttpConnection) Connector.open("http://wap.viettelmobile.com.vn/wp/vi/tai-khoan/0/0/gui-tin-nhan-sms.htm");
							InputStream			in;
							StringBuffer b = new StringBuffer();
							in = checkCCN.openInputStream();

							int ch;
							
							// Each byte becomes one char with no charset decoding, so only the
							// ASCII markers searched below can be relied on.
							while ((ch = in.read())!= -1)
							{
							b.append((char)ch);
							}
							
           						in.close();		
							checkCCN.close();
							page = new String(b);
							
							// For the text "(Ban con 5 tin", cbn lands on "Ban ", ccn on "con ",
							// and remainingText becomes "5". If " tin " is not found, substring
							// throws and the catch below handles it.
							int ilb = page.indexOf("(B");
							int cbn = page.indexOf("n ",ilb);
							int ccn = page.indexOf("n ",cbn+2);
							int lb = page.indexOf(" tin ",ccn);
							remainingText = page.substring(ccn+2,lb);	// So tin nhan con lai
							

							
							HttpConnection msm=(HttpConnection) Connector.open("http://wap.viettelmobile.com.vn/wp/vi/tai-khoan/0/0/gui-tin-nhan-sms.htm");
							        			
            						byte[] data = new StringBuffer("idIsCharge=0&idMsisdn=").append(encode(phones)).append("&idContent=").append(encode(contents)).append("&submit=").append(encode("Gửi tin nhắn")).toString().getBytes("UTF-8");
        						msm.setRequestMethod("POST");
			            		msm.setRequestProperty("User-Agent","Profile/MIDP-1.0 Configuration/CLDC-1.0");
						msm.setRequestProperty("Content-Language", "en-US");
						msm.setRequestProperty("Content-Type","application/x-www-form-urlencoded");
						
						// The request is sent when the response code is read.
						OutputStream outs = msm.openOutputStream();
				            	outs.write(data);
          					outs.close();
						msm.getResponseCode();
						msm.close();			
						
					}
				
				catch (Exception e)
				{
					// Any network or parsing failure ends here with the error alert, and no result form follows.
					Alert warn = new Alert("L\u00f4\u0303i","wapsite.example : Kh\u00f4ng th\u00ea\u0309 k\u00ea\u0301t n\u00f4\u0301i ma\u0323ng n\u00ean kh\u00f4ng nt \u0111c , xem la\u0323i \u0111i\u00ea\u0323n thoa\u0323i \u0111i...",null,AlertType.INFO);
					Display.getDisplay(M.this).setCurrent(warn);
					return;
				}

			resultForm = new Form("K\u00ea\u0301t qua\u0309"); 
			resultForm.append("Ba\u0323n co\u0300n "+remainingText+" -  tin nh\u0103\u0301n"+"\n");
			resultForm.addCommand(back);
			resultForm.addCommand(infoCommand);
			resultForm.setCommandListener(M.this);
			resultForm.append("\u0110a\u0303 g\u01b0\u0309i tin nh\u0103\u0301n t\u01a1\u0301i s\u00f4\u0301 \u0111i\u00ea\u0323n thoa\u0323i : "+phones+"\n");
			resultForm.append(" v\u01a1\u0301i n\u00f4\u0323i dung : "+contents+";\n");
 			
			Display.getDisplay(M.this).setCurrent(resultForm);	// Hien thi ra ket qua
			
					}
				}.start();
			} 
		}
				
		// neu an nut BACK ma truoc do dang o trong, resultForm thi tro ve mainForm
		else if ( (c==back) & (s==resultForm) )		// kiem tra lenh tra ve
		{
		Display.getDisplay(this).setCurrent(mainForm);
		}
			// neu an nut INFO
		else if (c==infoCommand)
		{
		// Once dismissed, the alert returns to the form that was showing.
		Display.getDisplay(this).setCurrent(info);
		}
		
		else if ((c==back) && (s==mainForm))
		{
         notifyDestroyed();
		}
		
	}

	/**
	 * Form-encodes s for the POST body: its UTF-8 bytes, each one but a letter, digit or -_.* as %xx.
	 */
	static String encode(String s) throws UnsupportedEncodingException
	{
		byte[] bytes = s.getBytes("UTF-8");
		StringBuffer out = new StringBuffer();
		for (int i = 0; i < bytes.length; i++)
		{
			int c = bytes[i] & 0xff;
			if ((c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9') || "-_.*".indexOf(c) >= 0)
			{
				out.append((char) c);
			}
			else
			{
				out.append('%').append(Integer.toHexString(c + 256).substring(1));
			}
		}
		return out.toString();
	}
}
