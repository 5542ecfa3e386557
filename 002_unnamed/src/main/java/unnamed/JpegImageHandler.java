/*
 * Serves files from a per-group folder under dataPath, with "g" naming the group and "fn" the
 * file. A request is accessible only when the group is registered and its settings flag is set.
 * The filename must pass isValidFilename, and its canonical path must lie inside the group folder.
 * With "pv=1", the image is turned into a JPEG preview: transparency is flattened onto white, the
 * image shrinks to fit "w"×"h" (default 200×200), and it is encoded at quality "q" (default 0.5).
 * Any failure while building the preview falls back to sending the raw file with the inherited
 * headers.
 */
package unnamed;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Transparency;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageWriteParam;
import javax.imageio.ImageWriter;
import javax.imageio.stream.ImageOutputStream;

import org.apache.asyncweb.common.HttpRequest;
import org.apache.asyncweb.common.HttpResponseStatus;
import org.apache.asyncweb.common.MutableHttpResponse;
import org.apache.mina.common.IoBuffer;

import javax.imageio.plugins.jpeg.JPEGImageWriteParam;
import com.alsara.jchat.AppConfig;

public final class JpegImageHandler extends FileDownloadHandler
{
	public JpegImageHandler(String dataPath) {
		super(dataPath);
	}

	/**
	 * Joins dataPath, g and fn with AppConfig.fileSeparator. Nothing is normalised here;
	 * validateFilename checks the result.
	 */
	@Override
	protected final String resolvePath(HttpRequest request)
	{
		// Example: dataPath "/data", g " sales ", fn "a.png" and separator "/" give
		// "/data/sales/a.png".
		String groupParam = request.getParameter("g").trim();
		String filenameParam = request.getParameter("fn").trim();
		StringBuffer buf = new StringBuffer();
		buf.append(this.dataPath).append(AppConfig.fileSeparator).append(groupParam)
			.append(AppConfig.fileSeparator).append(filenameParam);
		return buf.toString();
	}

	@Override
	protected final boolean isAccessible(HttpRequest request)
	{
		String groupParam = request.getParameter("g").trim();
		ChatService group = ChatService.lookup(groupParam);
		if( group == null || !group.getSettings().getFlag() )
			return false;
		
		return true;
	}

	@Override
	protected final boolean validateFilename(HttpRequest request)
	{
		String filenameParam = request.getParameter("fn").trim();
		if( !isValidFilename(filenameParam) )
			return false;
		
		String groupParam = request.getParameter("g");
		if( groupParam != null ) {
			// Built with the same prefix as resolvePath, so the containment check compares like
			// with like.
			String groupFolder = this.dataPath + AppConfig.fileSeparator + groupParam.trim();
			if( !isInsideFolder(groupFolder, resolvePath(request)) )
				return false;
		}
		
		return true;
	}

	private static boolean isInsideFolder(String folder, String path)
	{
		try {
			// Canonical paths resolve "." and ".." segments, so "/data/sales/../x" is compared as
			// "/data/x" and rejected.
			String base = new File(folder).getCanonicalPath();
			String target = new File(path).getCanonicalPath();
			// The trailing separator keeps "/data/sales2/f" from matching the folder
			// "/data/sales". Any IOException counts as outside.
			String prefix = base.endsWith(File.separator) ? base : base + File.separator;
			return target.startsWith(prefix);
		} catch(IOException exc) {
			return false;
		}
	}

	@Override
	protected final void sendFile(
		HttpRequest request,
		MutableHttpResponse response,
		File file)
	{
		IoBuffer buffer = null;
		
		// Check whether to send a preview of the file
		String preview = request.getParameter("pv");
		// Any value other than "1" (case-insensitive) sends the file unchanged.
		if( preview != null && preview.equalsIgnoreCase("1") ) {
			try {
				int width = 200, height = 200;
				float quality = 0.5F;
				
				// A malformed w, h or q throws here and ends in the catch below, so the raw file
				// is sent.
				if( request.getParameter("w") != null ) 
					width = Integer.parseInt(request.getParameter("w"));
				if( request.getParameter("h") != null )
					height = Integer.parseInt(request.getParameter("h"));
				if( request.getParameter("q") != null )
					quality = Float.parseFloat(request.getParameter("q"));

				// ImageIO.read returns null for unreadable formats. The resulting exception also
				// reaches the catch, so such files go out unscaled.
				BufferedImage imageSrc = ImageIO.read(file);
				// The image is drawn over a white RGB canvas, since the JPEG output here has no
				// alpha channel; transparent areas become white.
				if(imageSrc.getColorModel().getTransparency() != Transparency.OPAQUE) {
					Color color = Color.WHITE;
					BufferedImage bImageSrc = imageSrc;
					int w = bImageSrc.getWidth();
					int h = bImageSrc.getHeight();
					imageSrc = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
					Graphics2D gr = imageSrc.createGraphics();
					gr.setColor(color);
					gr.fillRect(0, 0, w, h);
					gr.drawRenderedImage(bImageSrc, null);
					gr.dispose();
				}
				
				// Images already within both bounds keep their size and are only re-encoded.
				if (imageSrc.getWidth() > width || imageSrc.getHeight() > height) {
					BufferedImage bImageSrc = imageSrc;
					int newWidthImage = width;
					int newHeightImage = height;
					
					int imageWidth = bImageSrc.getWidth();
					int imageHeight = bImageSrc.getHeight();

					// The larger of the two ratios, plus 0.1, is used for both axes so the aspect
					// ratio is kept and the result lands under the bounds. For example, 800×400
					// into 200×200 gives 4.1 against 2.1, hence 195×97.
					double scaleFactor = ((double) (imageWidth / (double) newWidthImage)) + 0.1d;
					double scaleHeight = ((double) (imageHeight / (double) newHeightImage)) + 0.1d;

					if (scaleFactor < scaleHeight) {
						scaleFactor = scaleHeight;
					}

					int newWidth = (int) ((double) imageWidth / scaleFactor);
					int newHeight = (int) ((double) imageHeight / scaleFactor);

					BufferedImage scaledBI = new BufferedImage(newWidth, newHeight,
							BufferedImage.TYPE_INT_RGB);
					Graphics g = scaledBI.getGraphics();
					g.drawImage(bImageSrc.getScaledInstance(newWidth, newHeight,
							BufferedImage.SCALE_SMOOTH), 0, 0, null);
					imageSrc = scaledBI;
				}
				
				buffer = encodeJpeg(quality, imageSrc);
				// Without cache settings the preview is marked no-cache. Otherwise caching headers
				// are derived from the source file.
				if( cacheHeaders == null ) {
					response.setHeader("Pragma", "no-cache");
					response.setHeader("Cache-Control", "no-cache");
				} else {
					cacheHeaders.setFileCacheHeaders(file, response);
				}
                response.setHeader("Content-Type", "image/jpeg");
                // The buffer wraps the whole encoded array, so its limit equals the JPEG byte
                // count.
                response.setHeader("Content-Length", String.valueOf(buffer.limit()));
                
                response.setStatus(HttpResponseStatus.OK);
			} catch(Exception exc) {
				// Headers already set for the preview are cleared so the fallback writes a
				// consistent set for the raw file.
				response.clearHeaders();
				buffer = readFile(file);
			
				writeHeaders(request, response, file, buffer);
			}
		} else {
			buffer = readFile(file);
		
			writeHeaders(request, response, file, buffer);
		}
		applyContent(response, buffer);
	}

	/**
	 * Uses the first registered "jpeg" writer with explicit compression quality. ImageWriteParam
	 * rejects a quality outside 0.0–1.0.
	 */
	private static IoBuffer encodeJpeg(float quality, BufferedImage imageSrc) throws IOException
	{
		ByteArrayOutputStream stream = null;
		ImageWriter writer = null;
		ImageOutputStream imageStream = null;

		try {
			stream = new ByteArrayOutputStream();
			// Get a jpeg writer
			writer = ImageIO.getImageWritersByFormatName("jpeg").next();

			imageStream = ImageIO.createImageOutputStream(stream);
			
			writer.setOutput(imageStream);
			ImageWriteParam jpegParams = new JPEGImageWriteParam(null);
			jpegParams.setCompressionMode(ImageWriteParam.MODE_EXPLICIT);
			jpegParams.setCompressionQuality(quality);
			writer.write(null, new IIOImage(imageSrc, null, null), jpegParams);
			
			// The flush pushes cached image bytes into the byte stream before its array is copied.
			imageStream.flush();
			writer.dispose();
			
			IoBuffer buffer = IoBuffer.wrap(stream.toByteArray());
			
			return buffer;
		} finally {
			// Streams are closed in finally, and close errors are ignored so they cannot mask the
			// result.
			if( stream != null ) {
				try {
					stream.close();
				
				} catch(Exception e) {
					// don't care
				}
			}

			if( imageStream != null ) {
				try {
					imageStream.close();
				} catch(Exception exc) {
					//don't care
				}
			}
		}
		
	}
}
