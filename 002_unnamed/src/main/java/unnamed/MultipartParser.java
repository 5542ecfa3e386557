package unnamed;

import java.nio.CharBuffer;
import java.nio.charset.Charset;

import org.apache.asyncweb.common.HttpRequest;
import org.apache.mina.common.IoBuffer;

public final class MultipartParser {
  private static final Charset charset = Charset.forName("ISO-8859-1");

  /**
   * 解析文件
   */
  public final UploadEntry parse(HttpRequest httpRequest) {
    try {
      String contentType = httpRequest.getHeader("Content-Type");// 协议头类型
      if (contentType == null) {
        throw new Exception("content type is null");
      }

      if (!contentType.startsWith("multipart/form-data")) {
        throw new Exception("content type " + contentType + " not equals the multipart/form-data");
      }

      String stopMarker = "";
      String filename = "";
      StringBuffer fileContents = new StringBuffer();
      IoBuffer contents = (IoBuffer) httpRequest.getContent();
      CharBuffer charBuffer = charset.decode(contents.buf());
      String datas[] = charBuffer.toString().split("\r\n");
      for (int i = 0, len = datas.length; i < len; i++) {
        // 获取停止符
        if (i == 0) {
          stopMarker = datas[i];
        }

        // 获取客户端文件名
        String data = datas[i];
        int fileIndex = data.indexOf("filename=\"");
        if (fileIndex != -1) {
          filename = data.substring(fileIndex + 10, data.length() - 1);
          try {
            filename = new String(filename.getBytes("ISO-8859-1"), "utf-8");
          } catch (Exception ex) {
          }
        }

        // 获取文件内容
        if (data.startsWith("Content-Type:")) {
          String types[] = data.split(":");
          String type = types[1].trim();
          if (type.equals("application/octet-stream")) {
            i += 2;
            for (; i < len; i++) {
              // 到下一个分隔符退出
              if (datas[i].startsWith(stopMarker)) {
                break;
              }
              fileContents.append(datas[i]).append("\r\n");
            }
            // the last line break belongs to the boundary, not to the file
            if (fileContents.length() >= 2) {
              fileContents.setLength(fileContents.length() - 2);
            }
          }
        }

      }
      // 参数 fn 优先作为文件名
      String tmpName = httpRequest.getParameter("fn");
      if (tmpName != null && tmpName.length() > 0) {
        filename = tmpName;
      }
      return new UploadEntry(filename, fileContents.toString(), null);
    } catch (Exception e) {
      return new UploadEntry(null, null, e);
    }
  }
}
