/*
 * Walks the pull-parser events of a widget XML document and fills the TextEntryManager singleton.
 * Each "instance" inside "objects" becomes a KeyValueStore cached by its id, and each "page"
 * inside "view" becomes an ItemData stored in entries by its id. Boolean flags record which
 * section is open and route start tags, text and end tags, while currentElement holds the element
 * that text is written into. Tags inside a form or listing are attached to the page's last child
 * as formObjects or listObjects rather than as page children. Once parsing ends, the first page's
 * id becomes the store's current key.
 */
package unnamed;

import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import org.kxml2.io.KXmlParser;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public final class UiParser {

	private boolean running;
	private String firstPageId;
	private TextEntryManager store = TextEntryManager.getInstance();
	private ItemData currentPage;
	private KeyValueStore currentElement;
	/**
	 * Name of the last start tag; text is routed by it, so text that follows a nested end tag is
	 * still filed under the last tag opened.
	 */
	private String tagName;

	private boolean inObjects = false;
	private boolean inView = false;
	private boolean inKeyAction = false;
	private boolean inContent = false;
	private boolean inListing = false;
	private boolean inVars = false;
	private boolean inForm = false;
	private boolean inMenu;

	public UiParser() {
	}

	/**
	 * Begins from the reader's current event, so the reader must already have its input set. Each
	 * start tag gets a fresh attribute map, which is null when the tag has no attributes.
	 */
	public final void parse(KXmlParser reader) throws IOException, XmlPullParserException {
		running = true;
		firstPageId = null;
		int event = reader.getEventType();

		while (event != XmlPullParser.END_DOCUMENT && running) {
			if (event == XmlPullParser.START_TAG) {
				int numAttributes = reader.getAttributeCount();
				Hashtable attributeMap = null;
				if (numAttributes > 0) {
					attributeMap = new Hashtable();
					for (int i = 0; i < numAttributes; i++) {
						String name = reader.getAttributeName(i);
						String value = reader.getAttributeValue(i);
						attributeMap.put(name, value);
					}
				}
				startElement(reader, attributeMap);
			} else if (event == XmlPullParser.END_TAG) {
				String endTag = reader.getName();

				// The section flags are cleared first, so the closing view or objects tag is not
				// handled as if it were still inside its section.
				if (endTag.equals("view")) {
					inView = false;
				} else if (endTag.equals("objects")) {
					inObjects = false;
				}

				if (inView) {
					if (endTag.equals("page")) {
						store.entries.put(currentPage.name, currentPage);
					} else if (endTag.equals("content")) {
						inContent = false;
					} else if (endTag.equals("keyaction")) {
						inKeyAction = false;
					} else if (endTag.equals("menu")) {
						inMenu = false;
					}

					// Inside content, every end tag registers the open element in page.attributes
					// under its "id" and then clears currentElement. For <form
					// id="f"><input/></form>, the input closes first; when </form> arrives,
					// currentElement is null, so the page's last child, the form, is registered as
					// "f".
					if (inContent) {
						int childCount = currentPage.getChildren().size();
						if (currentElement == null) {
							currentElement = (KeyValueStore) currentPage.getChildren().elementAt(childCount - 1);
						}

						if (childCount > 0) {
							String id;
							if ((id = (String) currentElement.values.get("id")) != null) {
								currentPage.attributes.put(id, currentElement);
								currentElement.key = id;
							}
						}

						if (endTag.equals("form")) {
							inForm = false;
						} else if (endTag.equals("listing")) {
							inListing = false;
						}

						currentElement = null;
					}
				}
				
				if (inObjects) {
					if (endTag.equals("instance")) {
						// An instance is cached under its id only once it closes, after its vars
						// have been filled.
						store.cache.put(currentElement.key, currentElement);
					} else if (endTag.equals("vars")) {
						inVars = false;
					}
				}
			} else if (event == XmlPullParser.TEXT) {
				String text;
				// Text made only of whitespace is dropped.
				if ((text = reader.getText()).trim().length() != 0 && !text.trim().equals("\n")) {
					characters(text);
				}
			}

			event = reader.next();
		}

		if (firstPageId != null) {
			store.currentKey = firstPageId;
		}

	}

	private void startElement(KXmlParser reader, Hashtable atts) {
		tagName = reader.getName();

		if (tagName.equals("ysp")) {
			// The title is the value of the first attribute, whatever that attribute's name is.
			store.title = reader.getAttributeValue(0);
		}

		if (tagName.equals("objects")) {
			inObjects = true;
		} else if (tagName.equals("view")) {
			inView = true;
		}

		if (inObjects) {
			if (tagName.equals("instance")) {
				if (atts != null) {
					currentElement = new KeyValueStore();
					currentElement.key = (String) atts.get("id");

					currentElement.value = (String) atts.get("objType");
				}
			} else if (tagName.equals("vars")) {
				inVars = true;
			}
		}

		if (inView) {
			if (tagName.equals("page")) {
				// Only the first page opened becomes the starting page, and an onload action is
				// marked pending so the page screen runs it once on paint.
				currentPage = new ItemData();

				if (atts != null) {
					currentPage.name = (String) atts.get("id");

					if (firstPageId == null) {
						firstPageId = currentPage.name;
					}
					
					if (atts.containsKey("onload")) {
						currentPage.onLoadAction = (String) atts.get("onload");
						currentPage.onLoadPending = true;
					}
				}
			} else if (tagName.equals("keyaction")) {
				inKeyAction = true;
			}

			// The content tag itself is not stored, since inContent is set only after this check;
			// each tag inside it becomes an element whose value is the tag name and whose
			// attributes are copied in.
			if (inContent) {
				currentElement = new KeyValueStore();
				currentElement.value = tagName;
				int count;
				if (atts != null) {
					count = atts.size();
					for (int i = 0; i < count; i++) {
						currentElement.putValue(reader.getAttributeName(i), reader.getAttributeValue(i));
					}
				}

				if (inForm) {
					count = currentPage.getChildren().size();
					// The open form is taken to be the page's last child, since the form tag was
					// added as a child before inForm was set.
					KeyValueStore entry = (KeyValueStore) currentPage.getChildren().elementAt(count - 1);
					Vector list;
					if ((list = (Vector) entry.values.get("formObjects")) == null) {
						list = new Vector();
						entry.values.put("formObjects", list);
					}

					list.addElement(currentElement);
				} else if (inListing) {
					count = currentPage.getChildren().size();
					KeyValueStore entry = (KeyValueStore) currentPage.getChildren().elementAt(count - 1);
					Vector list;
					if ((list = (Vector) entry.values.get("listObjects")) == null) {
						list = new Vector();
						entry.values.put("listObjects", list);
					}

					list.addElement(currentElement);
				} else {
					currentPage.addChild(currentElement);
				}

				if (tagName.equals("form")) {
					inForm = true;
				}

				if (tagName.equals("listing")) {
					inListing = true;
				}
			} else if (inMenu) {
				currentElement = new KeyValueStore();
				currentElement.value = tagName;
				currentPage.menuItems.addElement(currentElement);
			}

			if (tagName.equals("menu")) {
				inMenu = true;
				// The menu tag's own attributes are copied into a separate store kept on the page.
				KeyValueStore message = new KeyValueStore();
				if (atts != null) {
					Enumeration keys = atts.keys();
					while (keys.hasMoreElements()) {
						String key = (String) keys.nextElement();
						String value = (String) atts.get(key);
						message.values.put(key, value);
					}
				}
				currentPage.menuAttributes = message;
			}

			if (tagName.equals("content")) {
				inContent = true;
			}
		}

	}

	private void characters(String value) {
		if (inView) {
			if (inContent) {
				int childCount = currentPage.getChildren().size();
				// When no element is open, the text goes to the page's last child, for example
				// text that follows a nested tag's close.
				if (currentElement == null) {
					currentElement = (KeyValueStore) currentPage.getChildren().elementAt(childCount - 1);
				}

				if (childCount > 0) {
					currentElement.putValue("value", value);
				}
			}

			if (inKeyAction) {
				// Text of the key tags becomes the page's key actions; keyrightsoft text is
				// dropped.
				if (tagName.equals("keyup")) {
					currentPage.keyUpAction = value;
				} else if (tagName.equals("keydown")) {
					currentPage.keyDownAction = value;
				} else if (tagName.equals("keyright")) {
					currentPage.keyRightAction = value;
				} else if (tagName.equals("keyfire")) {
					currentPage.keyFireAction = value;
				} else if (tagName.equals("keyleft")) {
					currentPage.keyLeftAction = value;
				} else if (tagName.equals("keyrightsoft")) {
					// keyrightsoft is ignored
				} else if (tagName.equals("keyleftsoft")) {
					currentPage.keyLeftSoftAction = value;
				}
			}

			if (tagName.equals("background")) {
				currentPage.background = value;
			} else if (tagName.equals("template")) {
				currentPage.template = value;
			} else if (inMenu) {
				// A menuitem's text becomes its "value", which the page screen later looks up as
				// an element id.
				if (currentElement.value.equals("menuitem")) {
					currentElement.setValue("value", value);
				}
			}
		}

		if (inObjects) {
			// Inside vars, each child tag's text is stored under the tag name in the current
			// instance, so <name>x</name> stores name=x.
			if (inVars) {
				currentElement.values.put(tagName, value);
			}
		} else if (tagName.equals("instant")) {
			store.lastMessage = value;
		}
	}

}
