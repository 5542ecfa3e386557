/*
 * Checks the product licence. execute reads a length-prefixed serial from the file at configPath
 * and decodes it into a LicenseInfo. checkLicense validates that licence and setVersionInfo
 * publishes it, then a ReconnectThread is started with this instance and the status is returned.
 * decodeResponse decrypts the serial in blocks of 256 characters and decodes the result into a
 * Message whose attributes fill the licence. checkLicense needs a listed local address, then
 * refreshLicense signs the key with a timestamp, opens a connection and acts on an XML result
 * code, signature and serial. refreshLicense sets lastTimestamp and verifySignature reads it and
 * clears it after one use.
 */
package unnamed;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.net.URL;
import java.net.URLConnection;
import java.nio.ByteBuffer;
import java.util.Enumeration;

import org.jdom.Document;
import org.jdom.Element;

import com.alsara.core.util.Base64Encoder;
import com.alsara.core.util.XmlUtil;
import com.alsara.jchat.AppConfig;

public class AuthSession extends ResourceMessageBuilder {
	
  /**
   * Base64Encoder.toText turns these bytes into the endpoint text that refreshLicense uses both as
   * the URL and as the start of the query string.
   */
  private static byte[] endpointBytes = {80, 75, 3, 4, 20, 0, 8, 0, 8, 0, 48, 82,
	  83, 59, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
	  0, 0, 1, 0, 0, 0, 48, -53, 40, 41, 41, -80,
	  -46, -41, 47, 45, 72, 73, 44, 73, -43, 51, 52, 50,
	  78, -53, 73, 44, -50, 72, -50, 72, 44, -47, 75, -50,
	  -49, -43, 7, 10, -28, 100, -106, -91, 102, -92, -26, 20,
	  64, -43, 20, -89, 22, -107, -91, 22, -23, 21, 100, 20,
	  0, 0, 80, 75, 7, 8, -106, -101, -105, 117, 55, 0,
	  0, 0, 59, 0, 0, 0
  };
	
  // the two parts of the licence file path around the separator, hidden like endpointBytes
  private static byte[] keyPrefix = new byte[0];
  private static byte[] keySuffix = new byte[0];

  /**
   * Set when refreshLicense signs a request; 0 means no request is pending, and verifySignature
   * then always fails.
   */
  private long lastTimestamp;
  private String configPath;
  
  public AuthSession() {
    lastTimestamp = 0L;
    // The path is built once, from keyPrefix, the platform separator and keySuffix.
    configPath = Base64Encoder.toText(keyPrefix) + AppConfig.fileSeparator + 
		    Base64Encoder.toText(keySuffix);
  }
  
  /**
   * A missing licence file gives ServiceException (-2), no matching local address gives
   * HandshakeException (-3), and an expired licence gives ChatException (-4); any other exception,
   * such as a parse error, gives -1.
   */
  public final int execute() {
    int status = 0;
    try {
      /* read local info */
      String lastSerial = readConfigFile();
      /* parse file */
      LicenseInfo lastLicense = parseAuthResponse(lastSerial);
      /* check license */
      lastLicense = checkLicense(lastLicense);
      /* set version info */
      setVersionInfo(lastLicense);
      /* init domain check thread */
      ReconnectThread domainCheckThread = new ReconnectThread(this);
      domainCheckThread.start();
      status = lastLicense.getStatus();
    } catch (Exception e) {
      if (e instanceof ChatException) {
        status = -4;
      } else if (e instanceof HandshakeException) {
        status = -3;
      } else if (e instanceof ServiceException) {
        status = -2;
      } else {
        status = -1;
      }
    }
    return status;
  }
  
  public final void reset() {
    try {
      // Overwrites the stored serial with an encoded random value, so the next read no longer
      // returns the previous serial; write errors are ignored.
      String mSequence = AppConfig.passwordEncoder.encode(String.valueOf(Math.random()), "UTF-8");
      writeConfigFile(mSequence);
    } catch (Exception ex) { }
  }
  
  protected Message decodeResponse(String str) {
    try {
      StringBuffer buffer = new StringBuffer();
      int length = str.length();
      // The input must be a non-zero multiple of 256 characters: 512 characters give two blocks,
      // while 300 throw and make the method return null.
      if (length == 0 || length % 256 != 0) {
        throw new Exception();
      }
      int sets = length / 256;
      for (int i = 0; i < sets; i++) {
        String buf = str.substring(i * 256, (i + 1) * 256);
        String temp = new String(PublicKeyDecryptor.decryptPrimary(buf), "utf-8");
        buffer.append(temp);
      }
      // The decrypted blocks are joined, encoded back to UTF-8 bytes and decoded through the
      // shared cache.
      Message result = Services.getInstance().getCache().decode(buffer.toString().getBytes("utf-8"));
      return result;
    } catch (Exception e) {
      return null;
    }
  }
  
  private LicenseInfo parseAuthResponse(String data) {
    LicenseInfo info = new LicenseInfo();
    // Status -1 marks an undecodable serial and stays in place when decodeResponse returns null;
    // the raw serial is kept either way for later comparison.
    info.setStatus(-1);
    info.setSerial(data);
    Message body = decodeResponse(data);
    if (body != null) {
        // A required attribute that getAttribute returns as null makes getValue fail, and execute
        // turns that into status -1.
        info.setVendor(body.getAttribute("id").getValue());
        info.setOwner(body.getAttribute("e").getValue());
        info.setKey(body.getAttribute("d").getValue());
        info.setRawVersion(body.getAttribute("mjv").getValue());
        info.setProduct(body.getAttribute("mnv").getValue());
        info.setStatus(Integer.parseInt(body.getAttribute("vt").getValue()));
        info.setCheckInterval(Long.parseLong(body.getAttribute("dr").getValue()));
        info.setTrial(body.getAttribute("aav").getValue().equals("1"));
        info.setExpiryTime(Long.parseLong(body.getAttribute("rd").getValue()));
        info.setMaxSeats(Integer.parseInt(body.getAttribute("seat").getValue()));
        info.setDatabaseIntegrated(body.getAttribute("eidb").getValue().equals("1"));
        info.setProactiveInvitation(body.getAttribute("epci").getValue().equals("1"));
        info.setReportEnabled(body.getAttribute("er").getValue().equals("1"));
        info.setRemoteAdministration(body.getAttribute("era").getValue().equals("1"));
        info.setEncryptEnabled(body.getAttribute("ee").getValue().equals("1"));
        info.setAdEnabled(body.getAttribute("ead").getValue().equals("1"));
        // "file" and "esp" are optional; when they are absent, the licence keeps its own defaults.
        if (body.getAttribute("file") != null) {
          info.setFileTransferEnabled(body.getAttribute("file").getValue().equals("1"));
        }
        if (body.getAttribute("esp") != null) {
          info.setSkypeEnabled(body.getAttribute("esp").getValue().equals("1"));
        }
        String modules = body.getAttribute("asipl").getValue();
        String[] moduleAddresses = modules.split(",");
        for (int i = 0; i < moduleAddresses.length; i++) {
            String addr = moduleAddresses[i].trim();
            if (addr.length() > 0) {
              info.addModule(addr);
            }
        }
    }
    return info;
  }
  
  /**
   * A licence with status -1 skips the address check and the refresh. The loop stops on an expired
   * licence that is still cached or invalid, repeats only while the refresh returns a verified but
   * expired licence, and throws ChatException if it ends expired.
   */
  protected final LicenseInfo checkLicense(LicenseInfo data) throws ChatException, HandshakeException, SocketException {
    LicenseInfo info = data;
    do {
      if (info.getStatus() != -1) {
        if (info.getModuleCount() > 0) {
          boolean matched = false;
          Enumeration<NetworkInterface> netInterfaces;
          for (netInterfaces = NetworkInterface.getNetworkInterfaces(); netInterfaces.hasMoreElements(); ) {
              NetworkInterface netInterface = netInterfaces.nextElement();
              for (Enumeration<InetAddress> inetAddresses=netInterface.getInetAddresses();inetAddresses.hasMoreElements();) {
                  InetAddress ip = inetAddresses.nextElement();
                  String ipAddress = ip.getHostAddress();
                  if ((ipAddress.indexOf(":") != -1) || ipAddress.equalsIgnoreCase("127.0.0.1") || !info.hasModule(ipAddress)) {
                      continue;
                  }
                  matched = true;
              }
          }
          if (!matched) {
            throw new HandshakeException();
          }
        }
        info = refreshLicense(info);
      }
      if (info.isExpired() && (info.isUseCache() || info.getStatus() == -1)) {
          break;
      }
    } while (info.isExpired());
    if (info.isExpired()) {
      throw new ChatException();
    }
    return info;
  }
	
  private LicenseInfo refreshLicense(LicenseInfo info) {
    try {
      Object log;
      LicenseInfo updatedInfo;
      boolean forced;
      URLConnection connection;
      StringBuffer builder;
      URL url;
      forced = false;
      updatedInfo = info;
      try {
        String timestamp;
        // useCache stays true unless a verified reply is processed, so an IOException, which is
        // swallowed, returns the licence still marked as cached.
        updatedInfo.setUseCache(true);
        timestamp = String.valueOf(System.currentTimeMillis());
        lastTimestamp = Long.parseLong(timestamp);
        String key = AppConfig.passwordEncoder.encode(updatedInfo.getKey(), "UTF-8");
        // The signature nests encodings: key is enc(getKey()), and the result is enc(enc(enc(key)
        // + enc(ts)) + ts), where ts is the same millisecond value that is sent as "t".
        String signedKey = AppConfig.passwordEncoder.encode(AppConfig.passwordEncoder.encode(AppConfig.passwordEncoder.encode(key, "UTF-8") + AppConfig.passwordEncoder.encode(timestamp, "UTF-8"), "UTF-8") + timestamp, "UTF-8");
        builder = new StringBuffer();
        builder.append(Base64Encoder.toText(endpointBytes)).append("?").append("k").append("=").append(signedKey).append("&").append("d").append("=").append(updatedInfo.getKey()).append("&").append("t").append("=").append(lastTimestamp);
        url = new URL(Base64Encoder.toText(endpointBytes));
        connection = url.openConnection();
        connection.setConnectTimeout(10000);
        connection.connect();
        log = null;
        try
        {
          log = XmlUtil.parseString(builder.toString());
        } catch (Exception e) {
          log= null;
        }
        if (log != null) {
          Element root = ((Document)log).getRootElement();
          if (root.getAttribute("m") != null) {
            updatedInfo.setCustomerName(root.getAttribute("m").getValue());
          }
          // Result code 0 means success; 2 throws ChatException and any other non-zero code throws
          // CommandException.
          int code = Integer.parseInt(root.getAttribute("r").getValue());
          if (code != 0)
          {
            if (code == 2) {
              throw new ChatException();
            }
            throw new CommandException();
          }
          else
          {
            String signature = root.getAttribute("k").getValue();
            if (!verifySignature(updatedInfo.getKey(), signature))
            {
              throw new CommandException();
            }
            String serial;
            // A serial is replaced only when "sn" is present, non-blank and different from the
            // current serial, ignoring case. A replacement needs a positive check interval, and
            // the new serial must parse with a status other than -1 before it is saved.
            if ((root.getAttribute("sn") != null) && ((serial = root.getAttribute("sn").getValue().trim()).length() > 0) && (!updatedInfo.getSerial().equalsIgnoreCase(serial))) {
              if (updatedInfo.getCheckInterval() > 0L)
              {
                forced = true;
                LicenseInfo newInfo = parseAuthResponse(serial);
                if (newInfo.getStatus() != -1)
                {
                  updatedInfo = newInfo;
                  saveLicense(updatedInfo);
                }
                else
                {
                  throw new ChatException();
                }
              }
              else
              {
                throw new CommandException();
              }
            }
            System.currentTimeMillis();
            updatedInfo.setUseCache(false);
          }
        }
      } catch (IOException e) {
      } finally {
        // forced is recorded even when an exception leaves the try, so it reflects whether a
        // replacement serial was attempted.
        updatedInfo.setForced(forced);
      }
      return updatedInfo;
    } catch (Throwable t) {
      // sneakyThrow rethrows checked exceptions without declaring them, so ChatException and
      // CommandException reach checkLicense and execute unwrapped.
      throw sneakyThrow(t);
    }
  }

  /**
   * The expected value is enc(enc(enc(ts) + enc(data)) + enc(ts + data)), compared ignoring case.
   * Clearing lastTimestamp makes each signed request usable for only one verification.
   */
  private boolean verifySignature(String data, String signature) {
    boolean matched = false;
    if (lastTimestamp > 0L) {
      try {
        String signedKey = AppConfig.passwordEncoder.encode(AppConfig.passwordEncoder.encode(AppConfig.passwordEncoder.encode(String.valueOf(lastTimestamp), "UTF-8") + AppConfig.passwordEncoder.encode(data, "UTF-8"), "UTF-8") + AppConfig.passwordEncoder.encode(lastTimestamp + data, "UTF-8"), "UTF-8");
        matched = signedKey.equalsIgnoreCase(signature);
      } catch (Exception e) {
        matched = false;
      }
      lastTimestamp = 0L;
    }
    return matched;
  }
  
  
  /**
   * Returns false instead of throwing when the write fails.
   */
  private boolean saveLicense(LicenseInfo info) {
    boolean saved = false;
    try {
      writeConfigFile(info.getSerial());
      saved = true;
    } catch (Exception e) {
      saved = false;
    }
    return saved;
  }
  
  /**
   * The file format is a 2-byte big-endian length followed by that many bytes in the default
   * charset. A missing file throws ServiceException, and any read error gives an empty string,
   * which later parses as status -1.
   */
  private String readConfigFile() throws ServiceException {
	  int valueLength = 0;
    File     mFile = new File(configPath);
    if (mFile.exists()) {
      RandomAccessFile mFile2 = null;
      String result = "";
      try {
        	mFile2 = new RandomAccessFile(configPath, "r");
        	valueLength = mFile2.readShort();
        	byte[]  buffer = new byte[valueLength];
      		mFile2.read(buffer);
      		result = new String(buffer);
      } catch (Exception ex) {
        result = "";
      } finally {
        if (mFile2 != null) {
          try {
            mFile2.close();
          } catch (IOException ex1) { }
        }
      }
      return result;
    }
    throw new ServiceException();
  }
  
  private void writeConfigFile(String writeStr) throws IOException {
  	short    valueLength;
  	byte[]   valueBytes;
       
  	valueBytes = writeStr.getBytes();
  	valueLength = (short)valueBytes.length;
      
  	// Two bytes for the length prefix plus the payload, matching what readConfigFile expects; the
  	// file is overwritten, not appended.
  	ByteBuffer buffer = ByteBuffer.allocate(2+valueLength);
  	buffer.putShort(valueLength);
  	buffer.put(valueBytes);
      
  	FileOutputStream output = new FileOutputStream(configPath,false);	 
  	BufferedOutputStream outputStream = new BufferedOutputStream(output,1024);
  	outputStream.write(buffer.array());
  	outputStream.close();
  }

  /* rethrows any throwable without declaring it */
  @SuppressWarnings("unchecked")
  private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
    throw (T) thrown;
  }
}
