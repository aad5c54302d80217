/*
 * Holds one chat comment as five strings and exposes them through getters only. The time arrives
 * already formatted for display, and OneMessageAdapter uses the commenter type to choose a layout.
 */
package su.quadarel.driver;

public class OneMessageItem {
	private String messageID, commenterType, messageName, messageText, messageTime;

	public OneMessageItem(String messageID, String commenterType, String messageName, String messageText, String messageTime) {
		this.messageID = messageID;
		this.commenterType = commenterType;
		this.messageName = messageName;
		this.messageText = messageText;
		this.messageTime = messageTime;
	}



	public String getMessageID() {
		return messageID;
	}
	public String getCommenterType() {
		return commenterType;
	}
	public String getMessageName() {
		return messageName;
	}
	public String getMessageText() {
		return messageText;
	}
	public String getMessageTime() {
		return messageTime;
	}


}
