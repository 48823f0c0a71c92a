// Stand-in for the carrier's web SMS page that M opens, which can't be had here; it delivers no SMS.
// Run: java stubs/SmsGateway.java PORT COUNT. It listens on 127.0.0.1 as M's HTTP proxy (-Dhttp.proxyHost,
// -Dhttp.proxyPort), so it answers the page's path whatever host the request line names. GET shows the
// messages left, starting at COUNT; POST takes one message, prints it and counts it.
import com.sun.net.httpserver.HttpServer;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

public class SmsGateway
{
	static int left;

	public static void main(String[] args) throws Exception
	{
		left = Integer.parseInt(args[1]);
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(args[0])), 0);
		server.createContext("/wp/vi/tai-khoan/0/0/gui-tin-nhan-sms.htm", x ->
		{
			if (x.getRequestMethod().equals("POST"))
			{
				Map<String, String> form = new HashMap<>();
				for (String pair : new String(x.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).split("&"))
				{
					String[] kv = pair.split("=", 2);
					form.put(URLDecoder.decode(kv[0], "UTF-8"), kv.length > 1 ? URLDecoder.decode(kv[1], "UTF-8") : "");
				}
				if (left > 0)
				{
					left--;
					System.out.println("SMS to " + form.get("idMsisdn") + ": " + form.get("idContent").replace('\n', ' '));
				}
				else
				{
					System.out.println("No messages left; not taken: " + form.get("idMsisdn"));
				}
			}
			byte[] page = ("<html><body>(Ban con " + left + " tin nhan mien phi)</body></html>").getBytes(StandardCharsets.UTF_8);
			x.sendResponseHeaders(200, page.length);
			try (OutputStream out = x.getResponseBody())
			{
				out.write(page);
			}
		});
		server.start();
		System.out.println("SmsGateway on 127.0.0.1:" + args[0] + ", " + left + " messages left");
	}
}
