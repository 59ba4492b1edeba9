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

        currentItem.itemWidth = verticalOffset + currentItem.padding + currentItem.padding;
        verticalOffset = this.lineSpacing;
        textArea.setWidth(this.itemWidth);
        textArea.setBounds(verticalOffset, this.posX + (this.itemWidth - textArea.textWidth >> 1), this.posY - verticalOffset - this.bottomPadding, this.itemWidth);
    }

    public final void paintItem(Graphics graphics) {
        super.paintItem(graphics);
        this.textArea.textX = this.posX + (this.itemWidth - this.textArea.textWidth >> 1);
        this.textArea.render(graphics);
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
