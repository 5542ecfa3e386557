package unnamed;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

public final class MessageNode {
	private int id;
	private int depth;
	private int type;
	private String content;
	private Message template;
	private String encoded;

	private List children = Collections.synchronizedList(new ArrayList());

	public MessageNode(int id, int depth, int type, String content,
			Message template) {
		super();
		this.type = type;
		this.content = content;
		this.template = template;
		this.id = id;
		this.depth = depth;
		// encoded holds the encoder output for the template's text, without any children.
		this.encoded = com.alsara.jchat.AppConfig.passwordEncoder.encode(template.clone().toString(),
				"UTF-8");
	}

	public final void addChild(MessageNode node) {
		// encoded is recomputed before node is appended, so it covers only the children present
		// before this call.
		this.encoded = com.alsara.jchat.AppConfig.passwordEncoder.encode(
				buildTemplate().clone().toString(), "UTF-8");
		this.children.add(node);
	}

	public final int getType() {
		return type;
	}

	public final String getContent() {
		return content;
	}

	public final void setTemplate(Message template) {
		this.template = template;
	}

	public final Message getTemplate() {
		// A clone is returned, so callers cannot change the stored template.
		return this.template.clone();
	}

	public final int getDepth() {
		return depth;
	}

	public final int getId() {
		return id;
	}

	public final String getEncoded() {
		return encoded;
	}

	/**
	 * Children are appended in insertion order. Only each child's own template is used, so
	 * grandchildren never appear.
	 */
	public final Message buildTemplate() {
		Message ret = this.template.clone();
		for (Iterator it = this.children.iterator(); it.hasNext();) {
			MessageNode node = (MessageNode) it.next();
			ret.addChild(node.template.clone().clone());
		}
		return ret;
	}
}
