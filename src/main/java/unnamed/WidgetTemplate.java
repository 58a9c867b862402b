/*
 * Resolves widget markup strings and runs widget actions against the element cache held by
 * TextEntryManager. Strings of the form "${name.key}" are looked up in that cache, "?{pointerx}"
 * and "?{pointery}" read the WidgetCanvas scroll position, and "!{listitem...}" bindings are
 * resolved against a list value. executeAction splits an action string on commas and runs each
 * "${...}" statement according to its element's "method" attribute. These actions change the
 * current ItemData, the canvas or the shown screen, and executeAction recurses for list selection
 * and compare branches. The token and list helpers turn markup strings into Vectors that the
 * widgets use.
 */
package unnamed;

import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.lcdui.Image;

/**
 * A Widget Template is a helper class used in widgets.
 */
public final class WidgetTemplate {

    /**
     * Return the value of a string if it is an attribute otherwise just return
     * the raw string.
     * 
     * @param value
     *            the string to evaluate
     * @param recursive
     *            flag to indicate if an attribute is nested within another
     *            attribute.
     * @return returns the actual value if it is an attribute otherwise the same
     *         string is returned.
     */
    public static String resolveValue(String value, boolean recursive) {
        if (value == null) {
            return value;
        }

        String temp;
        // Real-time values are read at call time and never cached. The name is taken between "?{"
        // and the last character; any name other than pointerx or pointery, or a missing canvas,
        // yields an empty string.
        if (value.startsWith("?{")) {
            // this is a real-time value
            temp = value;
            temp = temp.trim();
            int index = temp.length() - 1;
            String val = temp.substring(2, index);

            WidgetCanvas canvas = (WidgetCanvas) GraphicsManager.getInstance()
                    .getItem("WidgetCanvas");
            value = "";
            if (val.equals("pointerx")) {
                if (canvas != null) {
                    value = String.valueOf(canvas.scrollX);
                }
            } else if (val.equals("pointery")) {
                if (canvas != null) {
                    value = String.valueOf(canvas.scrollY);
                }
            }

            return value;
        }

        // Any string that is not a "${...}" macro, such as a literal or a "!{...}" binding, is
        // returned unchanged.
        if (!value.startsWith("${")) {
            return value;
        }

        temp = value;
        temp = temp.trim();

        // Drops "${" and the final character, then splits at the first dot. For example,
        // "${user.name}" gives the element "user" and the key "name".
        int index = temp.length() - 1;
        String macroValue = temp.substring(2, index);

        String key = "";
        String actval = macroValue;
        String keyname;
        if ((index = actval.indexOf(".")) != -1) {
            keyname = actval.substring(index + 1);
            actval = actval.substring(0, index);
            keyname = keyname.trim();
            key = keyname;
        }

        String mapKey = actval;
        macroValue = mapKey;

        // If the cache has no such element, the method returns the bare element name, so
        // "${foo.bar}" yields "foo".
        KeyValueStore element = (KeyValueStore) TextEntryManager.getInstance().cache.get(mapKey);
        if (element != null) {
            // Elements of type string or container default to the key "value" when no key is
            // given. For other types the empty key is looked up.
            if ((element.value.equals("string") || element.value
                    .equals("container")) && key.length() == 0) {
                key = "value";
            }

            macroValue = (String) element.values.get(key);

            // A found value may itself be a macro and is resolved again only when recursive is
            // set. A missing key falls back to the element name.
            if (macroValue != null) {
                if (recursive) {
                    macroValue = resolveValue(macroValue, recursive);
                }
            } else {
                macroValue = mapKey;
            }
        }

        return macroValue;
    }

    /**
     * Parse Hex color to Integer type to be valid with the LCDUI standard.
     * 
     * @param colorStr
     *            the hex color string
     * @return the parsed color value
     */
    public static int parseHexColor(String colorStr) {
        // Any string longer than six characters loses its first character, so "#FF0000" parses as
        // FF0000, which is 16711680. Six-character strings are parsed as they are.
        if (colorStr.length() > 6) {
            colorStr = colorStr.substring(1); // drop the leading character
        }

        return Integer.parseInt(colorStr, 16);
    }

    /**
     * Search for the "class" attribute of an element map and applies its value
     * to that map.
     * 
     * @param valueMap
     *            the element map to update
     */
    public static void applyClassAttributes(KeyValueStore valueMap) {
        String className = (String) valueMap.values.get("class");
        if (className == null) {
            return;
        }

        // The class name goes through findElement, so it may be a plain cache key or a macro. Each
        // key of the class element is then passed with its value to putValue on the target map.
        KeyValueStore element = findElement(className);
        if (element != null) {
            Enumeration keys = element.values.keys();
            while (keys.hasMoreElements()) {
                String value = (String) keys.nextElement();
                valueMap.putValue(value, (String) element.values.get(value));
            }
        }

    }

    public static KeyValueStore findElement(String tagName) {
        KeyValueStore element = null;

        // The name is resolved recursively first. A "${name}" whose element has no value under the
        // chosen key resolves back to name, so that element is found. A plain name passes through
        // unchanged. Returns null when nothing is cached under the result.
        tagName = resolveValue(tagName, true);
        if (TextEntryManager.getInstance().cache.containsKey(tagName)) {
            element = (KeyValueStore) TextEntryManager.getInstance().cache.get(tagName);
        }

        return element;
    }

    /**
     * Scans the string with a small state machine. Mode 0 is plain text. Mode 2 follows one of $ #
     * ! ?, and start marks that character. Mode 1 is inside braces. A '}' in mode 1 ends a token
     * that includes the brace. A space in mode 1 ends a token just before the space.
     */
    public static Vector splitTokens(String value, boolean trim) {

        int mode = 0;
        int start = 0;
        Vector elements = new Vector();
        StringBuffer data = new StringBuffer(value);

        int length = data.length();

        String token;
        int textStart = 0;
        for (int i = 0, pos = 0; i != length; i++) {
            char c = data.charAt(i);

            switch (c) {
            case 0x24: // $
            case 0x23: // #
            case 0x21: // !
            case 0x3f: // ?
                // A second marker character while a token is pending does not move start, so
                // "$x{a}" becomes the single token "$x{a}".
                if (mode != 1 && mode != 2) {
                    mode = 2;
                    start = i;
                }

                break;
            case '{':
                if (mode == 2) {
                    mode = 1;
                }

                break;
            case '}':
                if (mode == 1) {
                    pos = i + 1;

                    // extract the token
                    char[] chars = new char[pos - start];
                    data.getChars(start, pos, chars, 0);
                    token = new String(chars);

                    // With trim false, "Hi ${a} there" gives ["Hi ", "${a}", " there"]. With trim
                    // true, the leading text is skipped and gives ["${a}", " there"]. The text
                    // after the last token is always added at the end.
                    if (!trim) {
                        // add only non-attribute String
                        elements.addElement(value.substring(textStart, start));
                    }
                    textStart = pos;

                    elements.addElement(token);
                    mode = 0;
                }
                break;
            case ' ': // handle space
                if (mode == 1) {
                    pos = i;
                    char[] chars = new char[pos - start];
                    data.getChars(start, pos, chars, 0);
                    token = new String(chars);
                    // Unlike the '}' case, a token ended by a space always adds the text before
                    // it, even when trim is set.
                    elements.addElement(value.substring(textStart, start));
                    elements.addElement(token);
                    textStart = pos;

                    mode = 0;
                }

                break;
            default:
                break;
            }
        }

        elements.addElement(value.substring(textStart));
        return elements;
    }

    public static Vector getListItems(String list) {
        Vector items = new Vector();

        // Only "${...}" references are accepted; anything else returns null rather than an empty
        // Vector.
        if (!list.startsWith("${"))
            return null;

        KeyValueStore element = findElement(list);
        String listItems = (String) element.values.get("listitems");
        if (listItems != null && listItems.startsWith("#[")) {
            String actVal = listItems.substring(2);
            // For "#[${a},${b}]", the text after "#[" splits into "${a}", "${b}" and the trailing
            // "]". The removal below drops that trailing piece, leaving two items.
            items = splitTokens(actVal, true);
        }

        // The last element is always the text after the final token, so it is removed. An empty
        // Vector, when listitems is absent, is left as it is.
        if (items.size() > 0)
            items.removeElementAt(items.size() - 1);

        return items;
    }

    public static Vector parseListItems(String listName) {
        KeyValueStore widget = findElement(listName);
        if (widget == null) {
            return null;
        }

        // Only elements whose type is "list" and whose listitems value starts with "#[" produce
        // items; every other case returns null.
        if (!widget.value.equals("list")) {
            return null;
        }

        String items = widget.getValue("listitems");
        if (!items.startsWith("#[")) {
            return null;
        }

        // Strips "#[" and the final character, then splits on commas and trims each piece. "#[red,
        // green ,blue]" gives ["red", "green", "blue"]. Empty pieces between commas are kept as
        // "", but an empty final piece is dropped, so "#[]" gives an empty Vector.
        items = items.substring(2, items.length() - 1);
        Vector elements = new Vector();
        int marker = items.indexOf(",");
        while (marker != -1) {
            String val = items.substring(0, marker).trim();
            elements.addElement(val);
            items = items.substring(marker + 1);
            marker = items.indexOf(",");
        }

        items = items.trim();
        if (items.length() > 0) {
            // this is for the last element
            elements.addElement(items);
        }

        return elements;
    }

    /**
     * Parse an entire action string.
     * 
     * @param action
     *            comma separated list of actions
     */
    public static void executeAction(String action) {
        Vector multipleStmts = new Vector();
        int fromIndex = 0;
        int leastIndex = 0;
        // Splits on every comma, so a statement's argument cannot itself contain a comma.
        while ((leastIndex = action.indexOf(",", fromIndex)) != -1) {
            multipleStmts.addElement(action.substring(fromIndex, leastIndex).trim());
            fromIndex = leastIndex + 1;
        }

        multipleStmts
                .addElement(action.substring(fromIndex).trim());

        // Iterate through all the elements and evaluate one by one.
        for (int i = 0, size = multipleStmts.size(); i < size; i++) {
            String keystr = (String) multipleStmts.elementAt(i);
            // perform parsing only if it is a valid attribute.
            if (keystr == null || !keystr.startsWith("${"))
                continue;

            // Each statement has its own try block, so an exception is printed and the remaining
            // statements still run.
            try {
                /*
                 * parse the argument string of the method
                 */
                int startindex = keystr.indexOf("(");
                int endindex = keystr.indexOf(")");
                String argstr = null;
                // "${obj(arg)}" becomes the argument "arg" and the key "${obj}", using the first
                // "(" and the first ")". Without parentheses, the argument comes from the
                // element's "doaction" value below.
                if (startindex != -1 && endindex != -1) {
                    argstr = keystr.substring(startindex + 1, endindex);
                    keystr = keystr.substring(0, startindex)
                            + "}";
                }

                KeyValueStore widgetObj = findElement(keystr);

                // check the method
                if (widgetObj != null) {
                    String methodname = (String) widgetObj.values.get("method");
                    if (argstr == null) {
                        argstr = (String) widgetObj.values.get("doaction");
                    }
                    
                    // The argument names an image widget in the current entry's attributes; a
                    // missing widget is ignored.
                    if (methodname.equals("startanim")) {
                        ItemData item = TextEntryManager.getInstance()
                                .getCurrentEntry();
                        KeyValueStore imgwidget = (KeyValueStore) item.attributes
                                .get(argstr);
                        if (imgwidget != null) {
                            imgwidget.values.put("animstate", "start");
                        }
                    } else if (methodname.equals("stopanim")) {

                        ItemData item = TextEntryManager.getInstance()
                                .getCurrentEntry();
                        KeyValueStore imgwidget = (KeyValueStore) item.attributes
                                .get(argstr);
                        if (imgwidget != null) {
                            imgwidget.values.put("animstate", "stop");
                        }
                    } else if (methodname.equals("submit")) {
                        FormSubmitter.submitWidget(argstr);
                    } else if (methodname.equals("submitbinary")) {
                        FormSubmitter.uploadBinary(argstr);
                    } else if (methodname.equals("formselect")) {
                        FormSubmitter.handleFormItem(argstr);
                    } else if (methodname.equals("formup")) {
                        ItemData item = TextEntryManager.getInstance()
                                .getCurrentEntry();
                        // formIndex and listIndex stay within 0 and the child count minus one.
                        // With three children, "formdown" at index 2 leaves it at 2, and "formup"
                        // at 0 leaves it at 0.
                        if (item.formIndex != 0)
                            item.formIndex -= 1;
                    } else if (methodname.equals("formdown")) {
                        ItemData item = TextEntryManager.getInstance()
                                .getCurrentEntry();
                        KeyValueStore widget = (KeyValueStore) item.attributes
                                .get(argstr);
                        Vector formChildren = (Vector) widget.values
                                .get("formObjects");
                        final int childCount = formChildren.size();
                        if (item.formIndex < childCount - 1) {
                            item.formIndex += 1;
                        }
                    } else if (methodname.equals("listselect")) {
                        // run the action of the selected list item
                        ItemData item = TextEntryManager.getInstance()
                                .getCurrentEntry();
                        KeyValueStore widget = (KeyValueStore) item.attributes
                                .get(argstr);
                        Vector listChildren = (Vector) widget.values
                                .get("contentDiv");
                        // The child at the current listIndex is looked up by name, and its
                        // "action" string runs through a recursive call to this method.
                        String childname = (String) listChildren
                                .elementAt(item.listIndex);
                        KeyValueStore listItem = findElement(childname);
                        String itemAction = (String) listItem.values
                                .get("action");

                        executeAction(itemAction);
                    } else if (methodname.equals("listup")) {
                        ItemData item = TextEntryManager.getInstance()
                                .getCurrentEntry();
                        if (item.listIndex != 0)
                            item.listIndex -= 1;
                    } else if (methodname.equals("listdown")) {

                        ItemData item = TextEntryManager.getInstance()
                                .getCurrentEntry();
                        KeyValueStore widget = (KeyValueStore) item.attributes.get(argstr);
                        Vector listChildren = (Vector) widget.values.get("contentDiv");
                        final int childCount = listChildren.size();
                        if (item.listIndex < childCount - 1) {
                            item.listIndex += 1;
                        }
                    } else if (methodname.equals("gotopage")) {
                    	// The template type is read before and after currentKey changes. If the
                    	// type is unchanged, the existing canvas reloads in place. Otherwise the
                    	// canvas is removed and the screen for the new type opens: "list" uses
                    	// showWidgetEditor, "form" uses showWidgetDetails, and anything else uses
                    	// showWidget.
                    	String oldType = TextEntryManager.getInstance().getCurrentEntry().template;
                        TextEntryManager.getInstance().currentKey = argstr;
                        String newType = TextEntryManager.getInstance().getCurrentEntry().template;
                        if(newType.equals("list")){
                        	if(oldType.equals(newType)){
                        		 ListPageScreen canvas = (ListPageScreen) GraphicsManager.getInstance().getItem("WidgetCanvas");
                        		 canvas.loadEntries();
                        	} else {
                        		GraphicsManager.getInstance().removeItem("WidgetCanvas", true);
                                ImController.getInstance().showWidgetEditor(TextEntryManager.getInstance().title);
                        	}
                        } else if(newType.equals("form")){
                        	if(oldType.equals(newType)){
                        		PageScreen canvas = (PageScreen) GraphicsManager.getInstance().getItem("WidgetCanvas");
                        		canvas.bindPage();
                        	} else {
                        		GraphicsManager.getInstance().removeItem("WidgetCanvas", true);
                                ImController.getInstance().showWidgetDetails(TextEntryManager.getInstance().title);
                        	}
                        } else {
                        	if(oldType.equals(newType)){
                        		WidgetCanvas canvas = (WidgetCanvas) GraphicsManager.getInstance().getItem("WidgetCanvas");
                        		canvas.loadElements();
                        	} else {
                        		GraphicsManager.getInstance().removeItem("WidgetCanvas", true);
                    			ImController.getInstance().showWidget(TextEntryManager.getInstance().title);
                        	}
                        }
                    } else if (methodname.equals("showmenu")) {
                        ItemData item = TextEntryManager.getInstance()
                                .getCurrentEntry();
                        item.menuShown = true;
                    } else if (methodname.equals("hidemenu")) {
                        ItemData item = TextEntryManager.getInstance()
                                .getCurrentEntry();
                        item.menuShown = false;
                    } else if (methodname.equals("showalert")) {
                        ImController.getInstance().showAlert("INFO", argstr, 0);
                    } else if (methodname.equals("showticker")) {
                        // shows the ad
                        String color = (String) widgetObj.values.get("txtcolor");
                        String bgcolor = (String) widgetObj.values.get("bgcolor");

                        GraphicsManager.getInstance().addTicker(argstr,
                                "adTicker", color, bgcolor, "");
                    } else if (methodname.equals("updatevalue")) {
                        // The argument has the form "target:value", split at the first colon. A
                        // value starting with "=" is resolved recursively. For
                        // "${score.value}:=?{pointerx}", the pointer's x position is stored under
                        // the key "value" of the element found for "${score}".
                        String valtoupdate = argstr;
                        int pos = 0;
                        if ((pos = argstr.indexOf(":")) != -1) {
                            String targetval = valtoupdate.substring(0, pos);
                            valtoupdate = valtoupdate.substring(pos + 1);

                            if (valtoupdate.startsWith("=")) {
                                valtoupdate = resolveValue(valtoupdate.substring(1), true);
                            }

                            if (targetval.startsWith("${")) {
                                String objkey;
                                pos = targetval.indexOf(".");
                                objkey = targetval.substring(0, pos) + "}";

                                KeyValueStore element = findElement(objkey);
                                objkey = targetval.substring(pos + 1, targetval.length() - 1);
                                element.setValue(objkey, valtoupdate);
                            }

                            // mark the current entry as changed
                            ItemData item = TextEntryManager.getInstance().getCurrentEntry();
                            // The current entry is marked dirty whenever a colon is present, even
                            // when the target is not a "${...}" reference and nothing is stored.
                            item.dirty = true;
                        }

                    } else if (methodname.equals("movepointer")) {
                        // The argument has the form "x:y". Each part is either an absolute
                        // position or a change marked by "+" or "-". "+5:-3" adds 5 to scrollX and
                        // 3 is taken from scrollY, while "10:20" sets both directly. Without a
                        // colon nothing moves.
                        final String val2move = argstr;
                        int pos = val2move.indexOf(":");
                        WidgetCanvas canvas = (WidgetCanvas) GraphicsManager.getInstance()
                                .getItem("WidgetCanvas");
                        if (pos != -1) {
                            String x = val2move.substring(0, pos);
                            String y = val2move.substring(pos + 1);
                            if (x.startsWith("+") || x.startsWith("-")) {
                                int value = Integer.parseInt(x.startsWith("+") ? x.substring(1) : x);
                                canvas.scrollX += value;
                            } else {
                                canvas.scrollX = Integer.parseInt(x);
                            }

                            if (y.startsWith("+") || y.startsWith("-")) {
                                int value = Integer.parseInt(y.startsWith("+") ? y.substring(1) : y);
                                canvas.scrollY += value;
                            } else {
                                canvas.scrollY = Integer.parseInt(y);
                            }
                        }
                    } else if (methodname.equals("compare")) {
                        String equalAction = widgetObj.getValue("equal");
                        String notEqualAction = widgetObj.getValue("notequal");
                        String lesserAction = widgetObj.getValue("lesser");
                        String greaterAction = widgetObj.getValue("greater");
                        
                        // The operands are split at the first colon and resolved recursively. Text
                        // order from compareTo is replaced by numeric order when both parse as
                        // integers. "9" against "10" is greater as text but lesser as numbers, so
                        // the lesser action runs.
                        String compareStmt = argstr;
                        int marker = compareStmt.indexOf(":");
                        if (marker != -1) {
                            String operand1 = compareStmt.substring(0, marker);
                            String operand2 = compareStmt.substring(marker + 1);
                            
                            operand1 = WidgetTemplate.resolveValue(operand1, true); // resolve values first
                            operand2 = WidgetTemplate.resolveValue(operand2, true);
                            
                            int result = operand1.compareTo(operand2);
                            try {
                                // numbers, such as the pointer's position, compare by value
                                int number1 = Integer.parseInt(operand1);
                                int number2 = Integer.parseInt(operand2);
                                result = number1 < number2 ? -1 : (number1 > number2 ? 1 : 0);
                            } catch (NumberFormatException nfe) {
                                // not numbers: keep the text order
                            }
                            // The equal action runs on a match. Otherwise the notequal action runs
                            // first, followed by the lesser or the greater action. Each branch
                            // value is a full action string run recursively.
                            if(result == 0){
                                // compare is equal
                                if(equalAction != null)
                                    executeAction(equalAction);
                            } else {
                                // compare is not equal
                                if(notEqualAction != null)
                                    executeAction(notEqualAction);
                                
                                if(result < 0){
                                    // operand1 is lesser
                                    if(lesserAction != null)
                                        executeAction(lesserAction);
                                } else if(result > 0){
                                    // operand1 is greater than operand 2
                                    if(greaterAction != null)
                                        executeAction(greaterAction);
                                }
                            }
                        }
                    } else if (methodname.equals("closewidget")) {
                        // Removes the widget canvas and returns focus to the last remaining item.
                        GraphicsManager.getInstance().removeItem("WidgetCanvas", true);
                        GraphicsManager.getInstance().focusLastItem();
                    }
                }

            } catch (Exception ex) {
            	ex.printStackTrace();
            }

        }
    }

    /**
     * Resolve bindings to its original value before actual parsing.
     * 
     * @param caseStmt
     *            the statement returned when there is no binding
     * @param list
     *            the binding value
     * @return the resolved value
     */
    public static String resolveBinding(String caseStmt, String list) {
        // With a null list the statement is returned unchanged. A list that is not a "${...}"
        // macro is returned as it is.
        String result = caseStmt;
        String listValue = list;
        if (listValue != null) {
            if (listValue.startsWith("${")) {
                // The statement's part from its first dot is merged into the list reference. With
                // the list "${row}" and "!{listitem.name}", the result is "${row.name}", which is
                // then resolved recursively. Without a dot, the list reference is resolved on its
                // own.
                int marker = caseStmt.indexOf(".");
                if (marker != -1) {
                    // merge to the new list
                    listValue = listValue.substring(0, listValue.length() - 1);
                    listValue += caseStmt.substring(marker, caseStmt.length());
                }

                result = WidgetTemplate.resolveValue(listValue, true); // resolve
                                                                       // values
                                                                       // first
            } else {
                // use the binding value as is
                result = listValue;
            }
        }

        return result;
    }

    public static boolean evaluateCondition(KeyValueStore widget, String listValue) {
        String actionSource = widget.getValue("condition");

        if (actionSource == null) {
            // no condition to evaluate
            return true;
        }

        // "==" is checked first, so a condition containing both operators is treated as an
        // equality test. A condition with neither operator returns false.
        int equalIndex = actionSource.indexOf("==");
        int notEqualIndex = actionSource.indexOf("!=");
        int marker = -1;

        if (equalIndex != -1) {
            // This is an EQUAL type operand
            marker = equalIndex;
        } else if (notEqualIndex != -1) {
            // This is a NOT EQUAL type operand
            marker = notEqualIndex;
        }

        if (marker != -1) {

            String operand1 = actionSource.substring(0, marker);
            operand1 = operand1.trim();
            String caseStmt = actionSource.substring(marker + 2);
            caseStmt = caseStmt.trim();

            // Each side is trimmed and then resolved once, without recursion, if it is a macro, or
            // bound to listValue if it is a "!{listitem" binding. Other text is compared
            // literally. For example, "!{listitem.status} == online" with the list "${row}"
            // compares the value of "${row.status}" with "online".
            if (operand1.startsWith("${")) {
                operand1 = resolveValue(operand1, false);
            } else if (operand1.startsWith("!{listitem")) {
                operand1 = resolveBinding(operand1, listValue);
            }

            if (caseStmt.startsWith("${")) {
                caseStmt = resolveValue(caseStmt, false);
            } else if (caseStmt.startsWith("!{listitem")) {
                caseStmt = resolveBinding(caseStmt, listValue);
            }

            // A side that resolves to null makes the condition false for both operators.
            if (operand1 == null || caseStmt == null) {
                return false;
            }

            if (equalIndex != -1) {
                // do the actual checking
                if (operand1.equals(caseStmt)) {
                    return true;
                }

            } else if (notEqualIndex != -1) {
                if (!operand1.equals(caseStmt)) {
                    return true;
                }
            }

        }

        return false;
    }
    
    /**
     * Load a widget image. Paths that are not http URLs are taken relative
     * to the current widget's folder.
     * 
     * @param imageUrl the image url to retrieve
     * @return the loaded image
     */
    public static Image loadImage(String imageUrl){
        String url = imageUrl;
        if(!url.startsWith("http://")){
            url = "widgets/" + TextEntryManager.getInstance().title + "/" + imageUrl;
        }
        return ImageCache.getInstance().loadImage(url, false, true);
    }

}
