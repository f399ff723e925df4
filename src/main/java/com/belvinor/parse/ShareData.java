/*
 * Mutable holder for the content of one share action, filled field by field through setters and
 * read back by whatever sends the share. Unlike the JSON-backed models beside it, it keeps plain
 * fields, so every string starts as null and fbShareType starts at 0, which is neither the link
 * nor the image type.
 */
package com.belvinor.parse;

/** What a share (mail, SMS, Facebook) sends; fbShareType 1 is a link, 2 an image. */
public class ShareData {
	/**
	 * Each stays null until its setter runs, and no getter here checks for it, so callers must
	 * handle null themselves.
	 */
	private String title, description, link, mailBody, mailSubject, mailTo, mailAttachment, fbImageURL, smsBody;
	private int fbShareType;

	public String getTitle() { return title; }
	public void setTitle(String title) { this.title = title; }
	public String getDescription() { return description; }
	public void setDescription(String description) { this.description = description; }
	public String getLink() { return link; }
	public void setLink(String link) { this.link = link; }
	public String getMailBody() { return mailBody; }
	public void setMailBody(String mailBody) { this.mailBody = mailBody; }
	public String getMailSubject() { return mailSubject; }
	public void setMailSubject(String mailSubject) { this.mailSubject = mailSubject; }
	public String getMailTo() { return mailTo; }
	public void setMailTo(String mailTo) { this.mailTo = mailTo; }
	public String getMailAttachment() { return mailAttachment; }
	public void setMailAttachment(String mailAttachment) { this.mailAttachment = mailAttachment; }
	public void setImageURL(String imageURL) { }
	public String getFbImageURL() { return fbImageURL; }
	public void setFbImageURL(String fbImageURL) { this.fbImageURL = fbImageURL; }
	public int getFbShareType() { return fbShareType; }
	public void setFbShareType(int fbShareType) { this.fbShareType = fbShareType; }
	public String getSmsBody() { return smsBody; }
	public void setSmsBody(String smsBody) { this.smsBody = smsBody; }
}
