package unnamed;

import javax.microedition.lcdui.Graphics;

public final class TextAreaListItem extends TextItem {
    public MenuPanel textArea;
    public int lineSpacing = 9;
    public int bottomPadding = 4;
    public int padding = 3;

    public final void layout(MenuPanel textArea) {
        this.textArea = textArea;
        TextAreaListItem currentItem = this;
        int verticalOffset = 0;
        if (currentItem.textArea != null) {
            verticalOffset = currentItem.textArea.textHeight;
        }

        currentItem.height = verticalOffset + currentItem.padding + currentItem.padding;
        verticalOffset = this.lineSpacing;
        textArea.setHeight(this.height);
        textArea.setBounds(verticalOffset, this.top + (this.height - textArea.contentHeight >> 1), this.width - verticalOffset - this.bottomPadding, this.height);
    }

    public final void paintItem(Graphics graphics) {
        super.paintItem(graphics);
        this.textArea.top = this.top + (this.height - this.textArea.contentHeight >> 1);
        this.textArea.paint(graphics);
    }

    public final void moveFocusPrev() {
        UiHelper.log(new StringBuffer(">>>>>>>>>>>>>>>>>>>>>>>").append("CM_TextAreaListItem pointerPressed").append(">>>>>>>>>>>").toString());
        if (this.textArea != null) {
            this.textArea.moveFocusPrev();
        }

    }

    public final void moveFocusNext() {
        UiHelper.log(new StringBuffer(">>>>>>>>>>>>>>>>>>>>>>>").append("CM_TextAreaListItem pointerReleased").append(">>>>>>>>>>>").toString());
        if (this.textArea != null) {
            this.textArea.moveFocusNext();
        }

    }
}
