/*
 * List row that embeds a MenuPanel. layout sizes the row to the panel's text height plus padding
 * and places the panel inside the margins. paintItem draws the row and then the panel, centred
 * vertically. Pointer presses and releases are passed on to the panel.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class TextAreaListItem extends TextItem {
    public MenuPanel textArea;
    public int leftMargin = 9;
    public int rightMargin = 4;
    public int padding = 3;

    public final void layout(MenuPanel textArea) {
        this.textArea = textArea;
        int verticalOffset = 0;
        if (this.textArea != null) {
            verticalOffset = this.textArea.textHeight;
        }

        // For example, textHeight 20 with padding 3 gives a height of 26; a contentHeight of 20
        // then sets the panel 3 pixels below the row top, with 9 and 4 taken off the width for the
        // margins.
        this.height = verticalOffset + this.padding + this.padding;
        verticalOffset = this.leftMargin;
        textArea.setHeight(this.height);
        textArea.setBounds(verticalOffset, this.top + (this.height - textArea.contentHeight >> 1), this.width - verticalOffset - this.rightMargin, this.height);
    }

    public final void paintItem(Graphics graphics) {
        super.paintItem(graphics);
        // Recomputed on each paint, so the panel follows the row if its top has moved since
        // layout.
        this.textArea.top = this.top + (this.height - this.textArea.contentHeight >> 1);
        this.textArea.paint(graphics);
    }

    public final void onPointerPressed() {
        UiHelper.log(new StringBuffer(">>>>>>>>>>>>>>>>>>>>>>>").append("CM_TextAreaListItem pointerPressed").append(">>>>>>>>>>>").toString());
        if (this.textArea != null) {
            this.textArea.onPointerPressed();
        }

    }

    public final void onPointerReleased() {
        UiHelper.log(new StringBuffer(">>>>>>>>>>>>>>>>>>>>>>>").append("CM_TextAreaListItem pointerReleased").append(">>>>>>>>>>>").toString());
        if (this.textArea != null) {
            this.textArea.onPointerReleased();
        }

    }
}
