/*
 * Stores the "sn" attribute sent by a staff user to a file and reloads the provider from it. This
 * runs only when the path config is a ZipDocumentBuilder. The value is written as a two-byte
 * length followed by its bytes. A new provider is then built and executed. A code other than 1
 * deletes the file and keeps the old AppConfig.provider. The user then gets a U2F reply with "r" 0
 * or 1 and the current provider's version info.
 */
package unnamed;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;

import org.apache.log4j.Logger;

import com.alsara.core.util.Base64Encoder;
import com.alsara.jchat.AppConfig;

public class SaveServerNameHandler extends AbstractClientMessageHandler {
	
	static Logger log = Logger.getLogger(SaveServerNameHandler.class);

	/**
	 * 将<sn>属性写入文件，并重新加载builder
	 */
	@Override
	public final void handle(ClientSession s, Object o) {
		Message message = (Message)o;
        ChatClient user = findUser(s, o);
        if (user == null) {
            return;
        }
        if (!user.isStaff()) {
            return;
        }
		if (AppConfig.getPathConfig() instanceof PolicyRequestHandler) {
			if(!AppConfig.isReservedName(user.getUserId())){
				return;
			}
		}
		if (AppConfig.getPathConfig() instanceof ZipDocumentBuilder) {
				String sn = message.getAttribute("sn").getValue();
			int ret = 0;
			//保存后重新load builder
			ResourceMessageBuilder builder = null;
			//拼出文件路径
			String PathFileName = Base64Encoder.encode(PathConfig.directory)
							+ AppConfig.fileSeparator
							+ Base64Encoder.encode(PathConfig.fileName);
			// The directory and file name are each Base64-encoded before joining, so the path on
			// disk differs from the plain configured names.
			try {
				//根据具体路径，写文件，（无，则new出）
				new File(PathFileName).getParentFile().mkdirs();
				FileOutputStream out = new FileOutputStream(PathFileName,
						false);
				BufferedOutputStream Buff = new BufferedOutputStream(out,1024);
				// getBytes uses the platform charset, and the short length is written big-endian;
				// for example, "abc" becomes 00 03 61 62 63. More than 32767 bytes makes the cast
				// wrap, and allocate or put then throws.
				byte[] bytes = sn.getBytes();
				short nlength = (short) bytes.length;
				ByteBuffer bb = ByteBuffer.allocate(2+ nlength);
				bb.putShort(nlength);
				bb.put(bytes);	
				
				Buff.write(bb.array());
				
				Buff.close();		
			} catch (IOException e) {
				// An IOException propagates unchanged through rethrow, so no provider is built and
				// no reply is sent.
				throw SaveServerNameHandler.<RuntimeException>rethrow(e);
			}
			
			builder = ProviderFactory.createProvider();
			
			int code = builder.execute();		

			// Only a code of 1 installs the new builder; any other code removes the written file
			// so the old provider stays in use.
			if(code!=1){
				ret = 1;					
				//删除该文件
				File IOFile = new File(PathFileName);
				IOFile.delete();
			}else{
				AppConfig.provider = builder;
			}	
			
			
			Message retVal = new Message("U2F");
			retVal.putAttribute("r", String.valueOf(ret));
			Message m = new Message("l");
			m = AppConfig.provider.fillMessage(m, AppConfig.provider.getVersionInfo());
			retVal.addChild(m);
			user.getConnection().send(retVal);
		}
	}

	// Passes the checked exception on unchanged without declaring it.
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
		throw (T) thrown;
	}
}
