/*
 * A plain data bean shared by the annotation kinds: bookmarks and comments extend it, and a link
 * event carries it as it is.
 */
package renretia.social.model;

import java.util.Date;

/**
 * Something a user says about a target (a document or page): what it is about (the bookmark it
 * belongs to, its topic), the collection the target is in, who made it and when.
 */
public class Annotation {

	/**
	 * Every field starts as null and is filled only through its setter.
	 */
	private String id;
	private String target;
	private String collection;
	/**
	 * Because Bookmark extends this class, a bookmark can itself have another bookmark as its
	 * topic.
	 */
	private Bookmark topic;
	private Profile creator;
	/**
	 * The Date object is stored and returned as it is, so changing the returned object changes
	 * this annotation.
	 */
	private Date created;

	public String getId() {
		return id;
	}

	public void setId( String id ) {
		this.id = id;
	}

	public String getTarget() {
		return target;
	}

	public void setTarget( String target ) {
		this.target = target;
	}

	public String getCollection() {
		return collection;
	}

	public void setCollection( String collection ) {
		this.collection = collection;
	}

	public Bookmark getTopic() {
		return topic;
	}

	public void setTopic( Bookmark topic ) {
		this.topic = topic;
	}

	public Profile getCreator() {
		return creator;
	}

	public void setCreator( Profile creator ) {
		this.creator = creator;
	}

	public Date getCreated() {
		return created;
	}

	public void setCreated( Date created ) {
		this.created = created;
	}
}
