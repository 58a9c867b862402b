package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.Sprite;

import org.d3s.ybjava.midlet.YBMidlet;

/**
 * This is a tab strip over either one-to-one conversations ("CHATTAB") or subscribed rooms
 * ("CHATROOMTAB"), chosen by the type string. Any other type shows no tabs and draws no messages.
 */
public final class ChatTabPanel extends TabStrip {
	public Font contentFont;
	public String tabType;
	public int scrollOffset;
	public int firstVisible;
	public boolean scrollToSelected;
	public RecordSet selectedRoom;
	public Playlist selectedConversation;
	public ConversationStore chatList;
	public int lineAreaHeight;
	public int contentTop;

	public ChatTabPanel(int y, int barHeight, int width, int height, Font selectedFont,
			PageCallback screen, String type) {
		super(y, barHeight, width, height, selectedFont, screen);
		this.contentFont = YBMidlet.getFontSizeStyle(true);
		this.scrollOffset = 0;
		this.tabType = type;
		this.chatList = ConversationStore.getInstance();
	}

	/**
	 * This draws the header and message list of the selected tab. It returns false when the anchor
	 * was advanced and another paint is needed.
	 */
	public final boolean drawOverlay(Graphics g) {
		boolean redraw = true;
		this.contentFont = YBMidlet.getFontSizeStyle(true);
		String roomTitle;
		int textOffset;
		if (tabType.equals("CHATTAB")) {
			// The step position and count are taken from the selected conversation on every paint,
			// so each tab keeps its own cursor.
			this.selectedConversation = chatList.getConversation(selectedIndex);
			this.stepIndex = selectedConversation.selectedIndex;
			this.stepCount = selectedConversation.getItemCount();

			String displayName = selectedConversation.name;

			Contact selContact = EntryRegistry.getInstance().getEntry(
					displayName);

			if (selContact != null) {

				String contactTitle = selContact.getActiveStatus();

				g.setFont(contentFont);
				textOffset = y + labelHeight + underlineHeight
						+ underlineHeight / 2;
				// The status row with its icon is drawn only on screens taller than 128 pixels.
				if (screen.canvas.getHeight() > 128) {
					Sprite statusSprite = screen.getSpriteIcon(selContact
							.getStatus(), displayName);
					statusSprite.setPosition(this.width
							- statusSprite.getWidth() - 3, textOffset);
					g.setColor(AppConstants.colorBlack);
					g.drawString(ChatController.truncateText(g.getFont(),
							selContact.getStatus(), this.width
									- statusSprite.getWidth()
									- underlineHeight, ""), 3,
							textOffset, Graphics.LEFT | Graphics.TOP);
					statusSprite.paint(g);
					textOffset += g.getFont().getHeight();
				}
				g.setColor(AppConstants.colorSecondary);
				g.fillRect(2, textOffset, this.width, g
						.getFont().getHeight());
				g.setColor(AppConstants.colorWhite);
				contactTitle = ChatController.truncateText(g.getFont(),
						contactTitle, this.width - underlineHeight * 2, "");
				g.drawString(contactTitle, underlineHeight, textOffset,
						Graphics.LEFT | Graphics.TOP);
				textOffset += g.getFont().getHeight();
				this.contentTop = textOffset;
				// Showing a conversation marks it as read.
				if (ConversationStore.getInstance().hasReadState(displayName)) {
					ConversationStore.getInstance().markRead(displayName);
				}
				this.lineAreaHeight = barHeight - textOffset;
				firstVisible = selectedConversation.anchorIndex;
			} else {
				if (ConversationStore.getInstance().hasReadState(displayName)) {
					ConversationStore.getInstance().readState.remove(displayName);
				}
				ConversationStore.getInstance().removeConversation(displayName);
				if (this.selectedIndex > 0) {
					this.selectedIndex -= 1;
				} else if (getItemCount() == 0) {
					screen.showRoster();
				}
				screen.canvas.setScreen(0);
			}
		} else if (tabType.equals("CHATROOMTAB")) {
			this.selectedRoom = chatList.getSubscribedAt(selectedIndex);
			this.stepIndex = selectedRoom.cursor;
			this.stepCount = selectedRoom.getEventCount();
			textOffset = y + labelHeight + underlineHeight + underlineHeight
					/ 2;
			roomTitle = selectedRoom.text;
			g.setFont(contentFont);
			g.setColor(AppConstants.colorSecondary);
			g
					.fillRect(2, textOffset, this.width,
							g.getFont().getHeight());
			g.setColor(AppConstants.colorWhite);
			g.drawString(ChatController.truncateText(g.getFont(), roomTitle,
					this.width - underlineHeight * 2, ""), underlineHeight,
					textOffset, Graphics.LEFT | Graphics.TOP);
			textOffset += g.getFont().getHeight();
			this.contentTop = textOffset;
			this.lineAreaHeight = barHeight - textOffset;
			firstVisible = selectedRoom.mark;
		}
		g.setColor(AppConstants.colorHighlight);
		g.fillRect(2, this.contentTop, this.width,
				this.lineAreaHeight);
		int fontHeight = g.getFont().getHeight();
		// Rows are at least 13 pixels high, so that emoticon sprites fit in small fonts.
		int lineHeight = fontHeight > 13 ? fontHeight : 13;
		int itemOffset;
		int lineSpan;
		if (stepCount > 0) {
			// The clip keeps message rows from drawing over the header. It is widened again after
			// the list is drawn.
			g.setClip(0, this.contentTop, this.width, height);
			g.setFont(contentFont);
			int yPos = this.contentTop + this.scrollOffset;
			String textLine;
			int hasTag;
			if (tabType.equals("CHATTAB")) {
				// Items are drawn from the conversation's anchor downward and stop once yPos
				// passes the panel height. firstVisible ends as the last item actually drawn.
				for (int itemPos = selectedConversation.anchorIndex; itemPos < stepCount; itemPos++) {
					MessageItem message = selectedConversation.getItem(itemPos);
					String nameTag = message.text;

					// Messages whose text contains the user's own name are drawn in red, and all
					// others in blue.
					if (nameTag.indexOf(AppState.getInstance().username) != -1) {
						hasTag = 0;
					} else {
						hasTag = 1;
					}
					String[] fragmentArray = message.lines;
					lineSpan = fragmentArray.length;
					if (itemPos == this.stepIndex) {
						g.setColor(AppConstants.colorSurface);
						// If the selected item does not fit below, drawing restarts with the
						// anchor moved down by one. itemPos is set to the old anchor so that the
						// loop's increment resumes at the new anchor. For example, with anchor 3
						// the loop clears the area and continues at item 4, repeating until the
						// selected item fits or becomes the anchor.
						if (yPos + lineSpan * lineHeight > this.height) {
							if (selectedConversation.anchorIndex != this.stepIndex) {
								yPos = this.contentTop + this.scrollOffset;
								itemPos = selectedConversation.anchorIndex;
								selectedConversation.anchorIndex += 1;
								g.setColor(AppConstants.colorHighlight);
								g.fillRect(underlineHeight, this.contentTop,
										this.width, this.lineAreaHeight);
								continue;
							}
							this.scrollToSelected = true;
						} else {
							// The selected item fits, so any scrolling within it is reset.
							this.scrollOffset = 0;
							this.scrollToSelected = false;
						}
					} else {
						// Items that are not selected show at most two lines. The second line gets
						// " ... " appended and the line loop breaks after it.
						lineSpan = lineSpan > 2 ? 2 : lineSpan;
						if (itemPos % 2 == 0) {
							g.setColor(AppConstants.colorHighlight);
						} else {
							g.setColor(AppConstants.colorMuted);
						}
					}
					int blockHeight = lineSpan * lineHeight;
					g.fillRect(underlineHeight, yPos, this.width
							- underlineHeight * 2 - padding, blockHeight);

					if (hasTag != 0) {
						g.setColor(0xFF);
					} else {
						g.setColor(0xFF0000);
					}
					Font glyphFont = GameScreen.smallFont;
					for (int lineIdx = 0; lineIdx < lineSpan; lineIdx++) {
						boolean truncated = false;
						textLine = fragmentArray[lineIdx];
						if ((itemPos != this.stepIndex) && (fragmentArray.length > 2)
								&& (lineIdx == 1)) {
							textLine = textLine + " ... ";
							truncated = true;
						}
						int drawX = underlineHeight + 1;
						// emoticon tags have the form "<S" + two digit code + '}'
						int emoTagIdx = textLine.indexOf("<S");
						// If scanning throws, whatever remains of textLine is drawn below as plain
						// text, starting after the last emoticon placed.
						try {
							while ((emoTagIdx != -1)
									&& (emoTagIdx + 4 <= textLine.length())) {
								char emoCloseChar = textLine
										.charAt(emoTagIdx + 4);
								if (emoCloseChar == '}') {
									int curY = yPos + 1 + lineHeight * lineIdx;
									String beforeEmo = textLine.substring(0,
											emoTagIdx);
									g.drawString(beforeEmo, drawX, curY,
											Graphics.LEFT | Graphics.TOP);
									drawX += glyphFont.stringWidth(beforeEmo)
											+ 1;
									String emoCode = textLine.substring(
											emoTagIdx + 2, emoTagIdx + 4);
									boolean emoMissing = false;
									try {
										int emoIdx = Integer.parseInt(emoCode);
										Sprite emoSprite = screen
												.getSpriteIcon(emoIdx);
										if (emoSprite != null) {
											emoSprite.setPosition(drawX, curY);
											emoSprite.paint(g);
											drawX += emoSprite.getWidth() + 1;
										} else {
											emoMissing = true;
										}
									} catch (Exception e) {
										emoMissing = true;
									}
									if (emoMissing) {
										String unknownEmo = textLine
												.substring(emoTagIdx,
														emoTagIdx + 5);
										g.drawString(unknownEmo, drawX, curY,
												Graphics.LEFT | Graphics.TOP);
										drawX += glyphFont.stringWidth(
												unknownEmo)
												+ 1;
									}
									textLine = textLine
											.substring(emoTagIdx + 5);
									emoTagIdx = textLine.indexOf("<S");
								} else {
									emoTagIdx = textLine.indexOf("<S",
											emoTagIdx + 2);
								}
							}
						} catch (Exception e) {
						}
						g.drawString(textLine, drawX,
								yPos + 1 + lineHeight * lineIdx, Graphics.LEFT
										| Graphics.TOP);
						if (truncated) {
							break;
						}
					}
					yPos += blockHeight;
					this.firstVisible = itemPos;
					if (yPos > this.height) {
						break;
					}
				}

				// The selection lies past the last item drawn. The anchor is moved forward by the
				// gap plus one, and false is returned so the caller paints again. For example,
				// with stepIndex 7 and firstVisible 4 the anchor advances by 4.
				if (this.stepIndex > this.firstVisible) {
					int diff = this.stepIndex - this.firstVisible;
					this.firstVisible += diff;
					selectedConversation.anchorIndex += diff + 1;
					redraw = false;
				}
			} else if (tabType.equals("CHATROOMTAB")) {
				g.setFont(contentFont);
				for (int itemPos = selectedRoom.mark; itemPos < stepCount; itemPos++) {
					MessageItem message = selectedRoom.getEvent(itemPos);
					if (message.text
							.indexOf(AppState.getInstance().alias) != -1) {
						hasTag = 0;
					} else {
						hasTag = 1;
					}
					String[] fragmentArray = message.lines;
					int lineSpan2 = fragmentArray.length;
					if (itemPos == this.stepIndex) {
						g.setColor(AppConstants.colorSurface);
						if (yPos + lineSpan2 * lineHeight > this.height) {
							if (selectedRoom.mark != this.stepIndex) {
								yPos = this.contentTop + this.scrollOffset;
								itemPos = selectedRoom.mark;
								selectedRoom.mark += 1;
								g.setColor(AppConstants.colorHighlight);
								g.fillRect(underlineHeight, this.contentTop,
										this.width, this.lineAreaHeight);
								continue;
							}
							this.scrollToSelected = true;
						} else {
							this.scrollOffset = 0;
							this.scrollToSelected = false;
						}
					} else {
						lineSpan2 = lineSpan2 > 2 ? 2 : lineSpan2;
						if (itemPos % 2 == 0) {
							g.setColor(AppConstants.colorHighlight);
						} else {
							g.setColor(AppConstants.colorMuted);
						}
					}
					int blockHeight = lineSpan2 * lineHeight;
					g.fillRect(underlineHeight, yPos, this.width
							- underlineHeight * 2 - padding, blockHeight);
					selectedRoom.getRole(message.text);
					g.setColor(message.parseColor());
					if (message.text.equals("MOTD")) {
						g.setColor(message.parseColor());
					}
					Font glyphFont = this.contentFont;
					for (int lineIdx = 0; lineIdx < lineSpan2; lineIdx++) {
						boolean truncated = false;
						textLine = fragmentArray[lineIdx];
						if ((itemPos != this.stepIndex) && (fragmentArray.length > 2)
								&& (lineIdx == 1)) {
							textLine = textLine + " ... ";
							truncated = true;
						}
						int drawX = underlineHeight + 1;
						// emoticon tags have the form "<S" + two digit code + '}'
						int emoTagIdx = textLine.indexOf("<S");
						try {
							while ((emoTagIdx != -1)
									&& (emoTagIdx + 4 <= textLine.length())) {
								char emoCloseChar = textLine
										.charAt(emoTagIdx + 4);
								if (emoCloseChar == '}') {
									int curY = yPos + 1 + lineHeight * lineIdx;
									String beforeEmo = textLine.substring(0,
											emoTagIdx);
									g.drawString(beforeEmo, drawX, curY,
											Graphics.LEFT | Graphics.TOP);
									drawX += glyphFont.stringWidth(beforeEmo)
											+ 1;
									String emoCode = textLine.substring(
											emoTagIdx + 2, emoTagIdx + 4);
									boolean emoMissing = false;
									try {
										int emoIdx = Integer.parseInt(emoCode);
										Sprite emoSprite = screen
												.getSpriteIcon(emoIdx);
										if (emoSprite != null) {
											emoSprite.setPosition(drawX, curY);
											emoSprite.paint(g);
											drawX += emoSprite.getWidth() + 1;
										} else {
											emoMissing = true;
										}
									} catch (Exception e) {
										emoMissing = true;
									}
									if (emoMissing) {
										String unknownEmo = textLine
												.substring(emoTagIdx,
														emoTagIdx + 5);
										g.drawString(unknownEmo, drawX, curY,
												Graphics.LEFT | Graphics.TOP);
										drawX += glyphFont.stringWidth(
												unknownEmo)
												+ 1;
									}
									textLine = textLine
											.substring(emoTagIdx + 5);
									emoTagIdx = textLine.indexOf("<S");
								} else {
									emoTagIdx = textLine.indexOf("<S",
											emoTagIdx + 2);
								}
							}
						} catch (Exception e) {
						}
						g.drawString(textLine, drawX,
								yPos + 1 + lineHeight * lineIdx, Graphics.LEFT
										| Graphics.TOP);
						if (truncated) {
							break;
						}
					}
					yPos += blockHeight;
					this.firstVisible = itemPos;
					if (yPos > this.height) {
						break;
					}
				}
				if (this.stepIndex > this.firstVisible) {
					int diff = this.stepIndex - this.firstVisible;
					this.firstVisible += diff;
					selectedRoom.mark += diff + 1;
					redraw = false;
				}
			}
			g.setClip(0, 0, this.width, height);

			// scrollbar
			itemOffset = (barHeight - this.contentTop) * this.stepIndex
					/ this.stepCount;
			lineSpan = (barHeight - this.contentTop) / this.stepCount;
			g.setColor(AppConstants.colorSecondary);
			g.fillRect(this.width - (padding + 1), this.contentTop, padding,
					barHeight - this.contentTop);
			g.setColor(AppConstants.colorWhite);
			g.fillRect(this.width - padding, this.contentTop + itemOffset,
					padding - 2, lineSpan);
		}
		return redraw;
	}

	/**
	 * A selected tab uses the title font. Unread conversation tabs use the hint font in the
	 * primary colour.
	 */
	public final TabStrip.TabItem getItem(int pos) {
		TabStrip.TabItem item = new TabStrip.TabItem();
		if (tabType.equals("CHATTAB")) {
			String accountName = this.chatList.getConversation(pos).name;
			String displayName = EntryRegistry.getInstance()
					.resolveName(accountName);
			if (this.selectedIndex == pos) {
				item.font = this.screen.canvas.titleFont;
				item.color = AppConstants.colorBlack;
			} else {
				if (!ConversationStore.getInstance().isRead(accountName)) {
					item.font = this.screen.canvas.hintFont;
					item.color = AppConstants.colorPrimary;
				} else {
					item.font = this.screen.canvas.bodyFont;
					item.color = AppConstants.colorBlack;
				}
			}
			item.label = displayName;

		} else if (tabType.equals("CHATROOMTAB")) {
			item.color = AppConstants.colorBlack;
			if (this.selectedIndex == pos) {
				item.font = screen.canvas.titleFont;
			} else {
				item.font = screen.canvas.bodyFont;
			}
			item.label = this.chatList.getSubscribedAt(pos).name;
		}

		return item;
	}

	public final int getItemCount() {
		if (tabType.equals("CHATTAB")) {
			return this.chatList.conversationCount();
		} else if (tabType.equals("CHATROOMTAB")) {
			return this.chatList.subscribedTopics.size();
		}
		return 0;
	}

	/**
	 * This restores the stored cursor of the newly selected tab.
	 */
	public final void selectPrevious() {
		super.selectPrevious();
		if (tabType.equals("CHATTAB")) {
			this.stepIndex = this.chatList
					.getConversation(this.selectedIndex).selectedIndex;
		} else if (tabType.equals("CHATROOMTAB")) {
			this.stepIndex = this.chatList.getSubscribedAt(selectedIndex).cursor;
		}
	}

	public final void stepBack() {
		// While a tall selected item is being scrolled, moving back first scrolls it down by one
		// small font line until the offset returns to 0. Only then does the selection itself move.
		if (this.scrollToSelected) {
			if (this.scrollOffset < 0) {
				this.scrollOffset += GameScreen.smallFont.getHeight();
			} else {
				this.scrollToSelected = false;
				stepBack();
			}
			return;
		}
		if (this.stepIndex > 0) {
			if (tabType.equals("CHATTAB")) {
				Playlist conversation = this.chatList
						.getConversation(this.selectedIndex);
				conversation.selectedIndex -= 1;
				this.stepIndex = conversation.selectedIndex;
				// The anchor is pulled back so that the newly selected item is the first one
				// drawn.
				if (this.stepIndex < this.chatList.getConversation(
						this.selectedIndex).anchorIndex) {
					this.chatList.getConversation(this.selectedIndex).anchorIndex = this.stepIndex;
				}
				// The flag is cleared on any step back and set again only when stepping forward
				// reaches the last item.
				conversation.visible = false;
			} else if (tabType.equals("CHATROOMTAB")) {
				RecordSet room = this.chatList
						.getSubscribedAt(this.selectedIndex);
				room.cursor -= 1;
				this.stepIndex = room.cursor;
				if (this.stepIndex < this.chatList
						.getSubscribedAt(this.selectedIndex).mark) {
					this.chatList.getSubscribedAt(this.selectedIndex).mark = this.stepIndex;
				}
				room.active = false;
			}
		}
	}

	public final void stepForward() {
		int limit;
		// A selected item taller than the panel is scrolled up one small font line at a time
		// instead of moving the selection.
		if (this.scrollToSelected) {
			this.scrollOffset -= GameScreen.smallFont.getHeight();
		} else {
			if (tabType.equals("CHATTAB")) {
				limit = this.chatList.getConversation(this.selectedIndex)
						.getItemCount();

				if (this.stepIndex < limit - 1) {
					Playlist conversation = this.chatList
							.getConversation(this.selectedIndex);
					conversation.selectedIndex += 1;
					this.stepIndex = conversation.selectedIndex;

					// The flag is set only when the selection reaches the last item.
					if (this.stepIndex == limit - 1) {
						conversation.visible = true;
					}
				}
			} else if (tabType.equals("CHATROOMTAB")) {
				limit = this.chatList.getSubscribedAt(this.selectedIndex)
						.getEventCount();
				if (this.stepIndex < limit - 1) {
					RecordSet room = this.chatList
							.getSubscribedAt(this.selectedIndex);
					room.cursor += 1;
					this.stepIndex = room.cursor;

					if (this.stepIndex == limit - 1) {
						room.active = true;
					}
				}
			}
		}
	}

	public final void showMessageBox() {
		((ChatScreen) this.listener).showMessageBox();
	}
}
