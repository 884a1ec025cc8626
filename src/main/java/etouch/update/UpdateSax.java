/*
 * Fetches the update descriptor for a key over HTTP and fills an UpdateBean by pulling each tag's
 * text out with regular expressions instead of an XML parser. parserXml blocks on the network, so
 * callers run it on worker threads before calling getResult. Any IO failure is printed and leaves
 * the bean's defaults: vesioncode -1 and empty strings.
 */
package etouch.update;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class UpdateSax {

	private UpdateBean ub = new UpdateBean();

	public void parserXml(String key) {
		// The key is appended to the query string without encoding.
		String urlPath="http://update.example:8080/version/Api?key="+key;
		
		
		try {
			URL url = new URL(urlPath);
			HttpURLConnection con = (HttpURLConnection) url.openConnection();
			BufferedReader br = new BufferedReader(new InputStreamReader(con.getInputStream()));
			String line =null;
			StringBuffer sb = new StringBuffer();
			// readLine drops line breaks, so the body becomes a single line, and the .*? patterns,
			// which lack DOTALL, can still match text that spanned several lines.
			while((line = br.readLine()) != null){
				sb.append(line);
			}
			br.close();
			Pattern p = null;
			Matcher m = null;
			
			p = Pattern.compile("<appname>.*?</appname>");
			m = p.matcher(sb.toString());
			// Only the first occurrence of each tag is used; replaceAll strips the tags, so
			// "<appname> Demo </appname>" yields "Demo".
			if(m.find()){
				ub.appname = m.group().replaceAll("<.*?>", "").trim();
			}
			p = Pattern.compile("<vesioncode>.*?</vesioncode>");
			m = p.matcher(sb.toString());
			if(m.find()){
				String temp = m.group().replaceAll("<.*?>", "").trim();
				// Only all-digit text is accepted, so "12" sets 12 while "1.2" or "-1" leaves -1;
				// a digit string beyond int range makes Integer.valueOf throw
				// NumberFormatException to the caller.
				if(!temp.equals("") && temp.matches("[0-9]*")){
					ub.vesioncode = Integer.valueOf(temp.trim());

				}
			

			}
			p = Pattern.compile("<versionname>.*?</versionname>");
			m = p.matcher(sb.toString());
			if(m.find()){
				ub.versionname = m.group().replaceAll("<.*?>", "").trim();
			}
			p = Pattern.compile("<versiondescription>.*?</versiondescription>");
			m = p.matcher(sb.toString());
			if(m.find()){
				ub.versiondescription = m.group().replaceAll("<.*?>", "").trim();

			}
			p = Pattern.compile("<icon>.*?</icon>");
			m = p.matcher(sb.toString());
			if(m.find()){
				ub.icon = m.group().replaceAll("<.*?>", "").trim();

			}
			p = Pattern.compile("<image1>.*?</image1>");
			m = p.matcher(sb.toString());
			if(m.find()){
				ub.image1 = m.group().replaceAll("<.*?>", "").trim();

			}
			p = Pattern.compile("<image2>.*?</image2>");
			m = p.matcher(sb.toString());
			if(m.find()){
				ub.image2 = m.group().replaceAll("<.*?>", "").trim();

			}
			p = Pattern.compile("<resoucreurl>.*?</resoucreurl>");
			m = p.matcher(sb.toString());
			if(m.find()){
				ub.resoucreurl = m.group().replaceAll("<.*?>", "").trim();

			}
			p = Pattern.compile("<detail>.*?</detail>");
			m = p.matcher(sb.toString());
			if(m.find()){
				ub.detail = m.group().replaceAll("<.*?>", "").trim();

			}

		} catch (MalformedURLException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Returns the same bean instance on every call, filled or left at its defaults depending on
	 * parserXml.
	 */
	public UpdateBean getResult() {
		return ub;
	}

}
