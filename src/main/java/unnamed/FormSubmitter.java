/*
 * Builds pipe-delimited "WIDGET|SUBMIT|" packets from a widget's key/value store and sends them
 * over the shared connection. The packets go either as a string or as a byte frame that can carry
 * a raw image. Both submit methods find the widget by id, resolve each value that starts with "${"
 * against another element, and append key|value pairs after a header of title and pair count.
 * handleFormItem acts on the form field at the current entry's formIndex, choosing by the field's
 * type.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.lcdui.TextField;

public final class FormSubmitter {

	public static void submitWidget(String id) {
		KeyValueStore trait;

		if ((trait = WidgetTemplate.findElement(id)) != null) {
			// The header count is the number of key/value pairs appended below. Example: one pair
			// name=bob under title T gives "WIDGET|SUBMIT|T|1|name|bob|".
			int count = trait.values.size();
			String packet = "WIDGET|SUBMIT|"
					+ TextEntryManager.getInstance().title + "|" + count + "|";

			Enumeration keys = trait.values.keys();

			// With no pairs nothing is sent at all, not even the header.
			if (count > 0) {
				while (keys.hasMoreElements()) {
					String key = (String) keys.nextElement();
					String thisVal = (String) trait.values.get(key);

					// A "${" value is replaced only when both the referenced element and the
					// resolved string exist. If the resolved string equals the element's key, the
					// element's own "value" entry is used instead. Otherwise the resolved string
					// is used. If either lookup is null, the raw placeholder text is sent.
					if (thisVal.startsWith("${")) {
						KeyValueStore referenced = WidgetTemplate.findElement(thisVal);
						String resolvedTrait = WidgetTemplate.resolveValue(thisVal, true);

						if (resolvedTrait != null && referenced != null) {
							if (resolvedTrait.equals(referenced.key)) {
								thisVal = referenced.getValue("value");
							} else {
								thisVal = resolvedTrait;
							}
						}
					}
					packet = packet + key + "|" + thisVal + "|";
				}

				YbConnection.getInstance().sendString(packet);
			}
		}
	}
	public static void uploadBinary(String id) {
        ImController.getInstance().showStatusMessage("Uploading Binary ...");

		KeyValueStore trait;

		if ((trait = WidgetTemplate.findElement(id)) != null) {
			int count = trait.values.size();
			// The header count is one more than the number of pairs, to make room for the binary
			// entry appended after them.
			String packet = "WIDGET|SUBMIT|"
					+ TextEntryManager.getInstance().title + "|" + (count+1) + "|";
                                
			ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
            try {
                //write plain text
                byteArrayOutputStream.write(packet.getBytes());
                Enumeration keys = trait.values.keys();

                if (count > 0) {
                    while (keys.hasMoreElements()) {
                        String key = (String) keys.nextElement();
                        String thisVal = (String) trait.values.get(key);

                        // Same placeholder resolution as in submitWidget.
                        if (thisVal.startsWith("${")) {
                            KeyValueStore referenced = WidgetTemplate.findElement(thisVal);
                            String resolvedTrait = WidgetTemplate.resolveValue(thisVal, true);

                            if (resolvedTrait != null && referenced != null) {
                                if (resolvedTrait.equals(referenced.key)) {
                                    thisVal = referenced.getValue("value");
                                } else {
                                    thisVal = resolvedTrait;
                                }
                            }
                        }

                        byteArrayOutputStream.write(key.getBytes());
                        byteArrayOutputStream.write("|".getBytes());
                        byteArrayOutputStream.write(thisVal.getBytes());
                        byteArrayOutputStream.write("|".getBytes());
                    }


                    // write binary
                    if(PhotoCaptureScreen.getInstance().imageData != null){
                       // The binary entry is framed as "RAW:<length>:|", then the bytes, then "|".
                       // Example: a 1024-byte image writes "RAW:1024:|", its 1024 bytes, then "|".
                       byteArrayOutputStream.write("RAW:".getBytes());
                       byteArrayOutputStream.write(String.valueOf(PhotoCaptureScreen.getInstance().imageData.length).getBytes());
                       byteArrayOutputStream.write(":".getBytes());
                       byteArrayOutputStream.write("|".getBytes());
                       byteArrayOutputStream.write(PhotoCaptureScreen.getInstance().imageData);
                       byteArrayOutputStream.write("|".getBytes());
                    }
					// The frame is sent only inside the count > 0 branch, so a widget with no
					// pairs uploads nothing.
					YbConnection.getInstance().sendFrame(byteArrayOutputStream.toByteArray());
                }
			} catch (IOException e) {
				// On a write error the stack trace is printed and no frame is sent.
				e.printStackTrace();
			}
			
		}
	}

	/**
	 * Handles selection of a form item: a submit item runs its action, input and secret
	 * fields open a text box, a checkbox toggles its value and a select shows a list.
	 */

	static void handleFormItem(String id) {
		// The current entry maps the id to a store holding "refModel", the model whose entries the
		// form edits, and "formObjects", the field list. formIndex picks one field, and that
		// field's value names its type.
		ItemData data = TextEntryManager.getInstance().getCurrentEntry();
		KeyValueStore trait = (KeyValueStore) data.attributes.get(id);
		KeyValueStore refModel = (KeyValueStore) trait.values.get("refModel");
		Vector formObjects = (Vector) trait.values.get("formObjects");
		KeyValueStore formObject = (KeyValueStore) formObjects.elementAt(data.formIndex);
		String fieldType = formObject.value;

		if (fieldType.equals("submit")) {
			// "ref1" names the key in refModel whose value is the command to run.
			String modelKey = (String) formObject.values.get("ref1");
			String command = (String) refModel.values.get(modelKey);

			WidgetTemplate.executeAction(command);
			return;
		}

		if (fieldType.equals("input") || fieldType.equals("secret")) {
			String modelKey = (String) formObject.values.get("ref1");
			String text = (String) refModel.values.get(modelKey);
			String promptText = (String) formObject.values.get("value");
			// 0 leaves the text box unconstrained. A "secret" field switches to TextField.PASSWORD
			// so input is masked.
			int constrain = 0;

			if (fieldType.equals("secret")) {
				constrain = TextField.PASSWORD;
			}
			TextEntryManager.getInstance().showTextBox(promptText, text, modelKey, refModel, constrain);
			return;
		}

		if (fieldType.equals("checkbox")) {
			String modelKey = (String) formObject.values.get("ref1");
			String text = (String) refModel.values.get(modelKey);
			// Only the exact string "true" flips to "false". Null or any other value becomes
			// "true".
			if (text != null && text.equals("true")) {
				refModel.setValue(modelKey, "false");
			} else {
				refModel.setValue(modelKey, "true");
			}
			return;
		}

		if (fieldType.equals("select")) {
			try {
				String modelKey = (String) formObject.values.get("ref1");
				String itemset = formObject.getValue("itemset");
				// Each reference in the itemset is resolved with findElement, and the result is
				// added to the list even if it is null.
				Vector listItems = WidgetTemplate.parseListItems(itemset);
				Vector items = new Vector();

				for (int i = 0, j = listItems.size(); i < j; i++) {
					itemset = (String) listItems.elementAt(i);
					KeyValueStore listItem = WidgetTemplate.findElement(itemset);

					items.addElement(listItem);
				}
				ImController.getInstance().showComboList("List", items, refModel, modelKey);
			} catch (Exception e) {
				e.printStackTrace();
			}
			// A field type matching none of the four branches is ignored.
			return;
		}
	}
}
