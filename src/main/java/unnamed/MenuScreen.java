/*
 * Base screen that paints a style-dependent blue-and-white frame with soft-key labels in the
 * bottom 25 pixels. Keys and touches on those labels open the game menu overlay, return to the
 * game or call onBack. It also manages which child widget holds focus. Children join through
 * addWidget, which makes this screen their listener. Pointer presses and releases go to the first
 * child under the pointer in list order, and updateFocus hands focus to the first eligible child
 * when none holds it. Subclasses set title, menuStyle and labels, and override onBack and
 * onItemEvent.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

// 菜单屏幕 - 绘制背景、标题和左右软键文字，并管理子组件的焦点
public class MenuScreen extends Widget implements ItemListener {
   // 软键文字：索引 0 为“菜单”，索引 1 为“上一级”
   public String[] softKeyLabels = new String[]{"\u83dc\u5355", "\u4e0a\u4e00\u7ea7"};

   // 背景样式：2 带标题，3 无标题，其他值为默认样式
   public byte menuStyle;

   // 样式 2 下显示在顶部的标题文本
   public String title = "";

   public MenuScreen() {
      UiHelper.log("..........father init");

      // 内部区域：左右各留 4 像素，上下留出色条与软键区域
      this.innerLeft = 4;
      this.innerTop = 28;
      // Example: a 240-wide, 320-high screen gets an inner area of 232 by 264, starting at (4,
      // 28).
      this.innerWidth = this.width - 4 - 4;
      this.innerHeight = this.height - 25 - 25 - 3 - 3;

      // 左软键显示 softKeyLabels[0]，右软键显示 softKeyLabels[1]
      this.leftIndex = 0;
      this.rightIndex = 1;
   }

   // 绘制背景及底部左右软键文字
   public void paint(Graphics g) {
      this.paintStyled(g);

      // Labels are centred vertically in the bottom 25-pixel band at (25 - fontHeight) >> 1, which
      // is 5 for a 15-pixel font. Anchor 20 is TOP|LEFT and 24 is TOP|RIGHT, so the right label
      // ends 9 pixels from the right edge.
      int y = height - 25;
      g.setColor(16777215);
      g.drawString(softKeyLabels[leftIndex], 9, y + (25 - g.getFont().getHeight() >> 1), 20);
      g.drawString(softKeyLabels[rightIndex], width - 9, y + (25 - g.getFont().getHeight() >> 1), 24);

      int leftY = height - 25;
      g.setColor(16777215);
      g.drawString(softKeyLabels[leftIndex], 9, leftY + (25 - g.getFont().getHeight() >> 1), 20);

      this.paintRightButton(g);
   }

   // 绘制右软键文字
   protected final void paintRightButton(Graphics g) {
      int y = height - 25;

      g.setColor(16777215);

      g.drawString(softKeyLabels[rightIndex], width - 9, y + (25 - g.getFont().getHeight() >> 1), 24);
   }

   // 按样式绘制背景
   protected final void paintStyled(Graphics g) {
      // Style 1 and every value other than 2 and 3 share the default look with the menu icon.
      switch(this.menuStyle) {
      case 1:
         this.paintDefault(g);
         break;
      case 2:
         // 样式 2：顶部色条上显示标题
         g.setClip(this.left, this.top, this.width, this.height);

         // 白色背景 (0xFFFFFF)
         g.setColor(16777215);
         g.fillRect(this.left, this.top, this.width, this.height);

         int y = this.top;

         // 顶部第一层色条，高 12 像素 (0x59A9DE)
         g.setColor(5876190);
         g.fillRect(this.left, y, this.width, 12);
         y += 12;

         // 顶部第二层色条，高 11 像素 (0x3296D4)
         g.setColor(3315412);
         g.fillRect(this.left, y, this.width, 11);

         g.setFont(UiHelper.font);

         // 白色标题文字
         g.setColor(16777215);

         if (this.title == null) {
            this.title = "";
         }

         // 标题水平居中，垂直居中于顶部 25 像素内
         g.drawString(this.title, this.width / 2, 25 - g.getFont().getHeight() >> 1, 17);

         // 底部色条，高 11 像素 (0x3296D4)
         y = this.top + this.height - 11;
         g.setColor(3315412);
         g.fillRect(this.left, y, this.width, 11);

         // 其上一层色条，高 12 像素 (0x59A9DE)
         y -= 12;
         g.setColor(5876190);
         g.fillRect(this.left, y, this.width, 12);

         // 中间区域 (0xC1D5E0)
         g.setColor(12703200);
         // The middle fill runs from y 23 down to 23 pixels above the bottom, for example 23 to
         // 297 on a 320-high screen. It is drawn before the inner area, which then paints white
         // over its centre.
         g.fillRect(this.left, 23, this.width, this.height - 46);

         // 白色内部区域
         g.setColor(16777215);
         g.fillRect(this.innerLeft, this.innerTop, this.innerWidth, this.innerHeight);
         break;
      case 3:
         // 样式 3：无顶部色条和标题
         g.setClip(this.left, this.top, this.width, this.height);

         // 白色背景 (0xFFFFFF)
         g.setColor(16777215);
         g.fillRect(this.left, this.top, this.width, this.height);

         // 底部色条，高 11 像素 (0x3296D4)
         int bottomY = this.top + this.height - 11;
         g.setColor(3315412);
         g.fillRect(this.left, bottomY, this.width, 11);

         // 其上一层色条，高 12 像素 (0x59A9DE)
         bottomY -= 12;
         g.setColor(5876190);
         g.fillRect(this.left, bottomY, this.width, 12);

         // 中间区域 (0xC1D5E0)
         g.setColor(12703200);
         g.fillRect(this.left, 23, this.width, this.height - 46);

         // 白色内部区域，从面板顶部开始
         g.setColor(16777215);
         // This inner white starts at top and stops 28 pixels above the bottom, so it also covers
         // the upper part of the middle fill, where style 2 shows its title.
         g.fillRect(this.innerLeft, this.top, this.innerWidth, this.height - 25 - 3);
         break;
      default:
         this.paintDefault(g);
      }

   }

   // 默认样式：顶部色条上绘制菜单图标
   private void paintDefault(Graphics g) {
      g.setClip(left, top, width, height);

      // 白色背景
      g.setColor(0xffffff);
      g.fillRect(left, top, width, height);

      int y = top;

      // 顶部第一层色条，高 12 像素
      g.setColor(0x59a9de);
      g.fillRect(left, y, width, 12);

      y += 12;

      // 顶部第二层色条，高 11 像素
      g.setColor(0x3296d4);
      g.fillRect(left, y, width, 11);

      // 菜单图标垂直居中于顶部 25 像素内，锚点 LEFT | TOP
      g.drawImage(GameMain.menuIcon, 2, 25 - GameMain.menuIcon.getHeight() >> 1, 0x14);

      // 底部色条，高 11 像素
      int bottomY = top + height - 11;
      g.setColor(0x3296d4);
      g.fillRect(left, bottomY, width, 11);

      // 其上一层色条，高 12 像素
      bottomY -= 12;
      g.setColor(0x59a9de);
      g.fillRect(left, bottomY, width, 12);

      // 中间区域
      g.setColor(0xc1d5e0);
      g.fillRect(left, 23, width, height - 46);

      // 白色内部区域
      g.setColor(0xffffff);
      g.fillRect(innerLeft, innerTop, innerWidth, innerHeight);
   }

   public void onItemEvent(Object source, int index) {
   }

   // 动作 99 打开游戏菜单，动作 98 返回游戏或上一级
   public void onKeyAction() {
      super.onKeyAction();
      // An empty softKeyLabels[0] disables the menu key. The overlay is placed in slot 1 of
      // GameMain.screens.
      if (GameCanvas.changedAction == 99) {
         if (!this.softKeyLabels[0].equals("")) {

            GameMenuScreen menuScreen = new GameMenuScreen();

            GameMain.screens[1] = menuScreen;
         }
      } else if (GameCanvas.changedAction == 98) {
         // The check compares label text: only a right label reading "返回游戏" leaves for the game,
         // and any other label runs onBack.
         if ("\u8fd4\u56de\u6e38\u620f".equals(this.softKeyLabels[1])) {

            GameMain.returnToGame();
            return;
         }

         this.onBack();
      }

   }

   // 添加子组件并设置其所有者
   public final void addWidget(FocusItem item) {
      // The owner is the listener that child widgets, such as OptionSelector, notify through
      // onItemEvent.
      item.owner = this;
      widgets.addElement(item);
   }

   // 创建左右两项的选项行并加入屏幕
   public final Form2 createOptionRow(String leftLabel, String rightLabel, int x, int y, int w, int h, int itemLeft) {
      Form2 form = new OptionSelector();
      // Kind 1 makes updateFocus activate this row without selecting its first row.
      form.kind = 1;
      form.titleFont = UiHelper.altFont;
      form.setBounds(x, y, w, h);
      form.bordered = false;
      // 左侧项
      TextItem item = new OptionItem(this, leftLabel, font);
      // Each half is width/2 - width/50 - 2; for a 240-wide screen that is 120 - 4 - 2 = 114.
      int itemWidth = width / 2 - width / 50 - 2;
      item.width = itemWidth;
      item.height = h;
      item.top = y;
      form.addItem(item);
      item.left = itemLeft;
      // 右侧项
      itemWidth = width / 2 - width / 50 - 2;
      TextItem rightItem = new MenuItem(this, rightLabel, font);
      rightItem.width = itemWidth;
      rightItem.height = h;
      rightItem.top = y;
      form.addItemRight(rightItem);
      // Moves the right item 4 pixels right of where addItemRight placed it.
      rightItem.left += 4;
      form.active = true;
      // The row starts active, with focus on its left item.
      form.setFocus(0);
      this.addWidget(form);
      return form;
   }

   // 清除所有组件的焦点，再交给第一个可获得焦点的组件处理
   public void onPointerPressed() {
      // The first pass drops every focus. Toggles are unfocused, forms are deactivated and the
      // text area or panel of their focused item is unfocused, and IconItems unfocus their panel.
      // If nothing is under the pointer, everything stays unfocused.
      int count = widgets.size();
      for(int i = 0; i < count; ++i) {
         FocusItem element;
         if ((element = (FocusItem)widgets.elementAt(i)) instanceof Toggle) {
            ((Toggle)element).focused = false;
         } else if (element instanceof Form2) {
            Form2 f = (Form2)element;
            f.active = false;
            TextItem t = f.getFocused();
            if(t!=null) {
               if (t instanceof TextAreaListItem) {
                  ((TextAreaListItem) t).textArea.focused = false;
               }
               else if (t instanceof IconItem) {
                  ((IconItem) t).subItem.focused = false;
               }
            }
         } else if (element instanceof IconItem) {
            ((IconItem)element).subItem.focused = false;
         }
      }

      for(int i = 0; i < count; ++i) {
         FocusItem element;
         // The first widget in list order under the pointer wins, so earlier-added widgets take
         // overlapping touches, and only that widget receives the press.
         if (!(element = (FocusItem)widgets.elementAt(i)).isUnderPointer()) {
            continue;
         }
         if (element instanceof Toggle) {

            ((Toggle)element).focused = true;
         }

         if (element instanceof Form2) {

            ((Form2) element).active = true;
         }

         if (element instanceof IconItem) {

            ((IconItem)element).subItem.focused = true;
         }

         element.onPointerPressed();
         return;
      }
   }

   // 点在底部软键区域时按触摸处理，否则交给第一个可获得焦点的组件
   public void onPointerReleased() {
      // pressY is tested against the bottom 25-pixel soft-key band, for example any y above 295 on
      // a 320-high screen.
      if(GameCanvas.pressY > GameCanvas.screenHeight - 25){
         handleTouch();
      }else {

         int count = widgets.size();
         for (int i = 0; i < count; ++i) {
            FocusItem element;
            // Unlike a press, a release only unfocuses Toggles before searching. Forms keep their
            // active state, and IconItem panels are neither cleared nor refocused.
            if ((element = (FocusItem) widgets.elementAt(i)) instanceof Toggle) {
               ((Toggle) element).focused = false;
            }
            if (!element.isUnderPointer()) {
               continue;
            }

            if (element instanceof Toggle) {

               ((Toggle) element).focused = true;
            }

            if (element instanceof Form2) {

               ((Form2)element).active = true;
            }
            UiHelper.log(new StringBuffer("-------------------------is in ").append(element).toString());

            element.onPointerReleased();

            return;
         }
      }
   }

   // 处理底部左右软键区域的触摸
   public void handleTouch(){
      // The left hit box starts at the left edge, is as wide as "菜单" plus 20, and is 30 pixels
      // high from the top of the soft-key band.
      if(UiHelper.isInside(GameCanvas.pressX, GameCanvas.pressY, 0, GameCanvas.screenHeight - 25, UiHelper.font.stringWidth("菜单") + 20, 30)){

         if (!softKeyLabels[0].equals("")) {

            GameMenuScreen menuScreen = new GameMenuScreen();

            GameMain.screens[1] = menuScreen;
         }
      }
      else if(UiHelper.isInside(GameCanvas.pressX, GameCanvas.pressY, GameCanvas.screenWidth - UiHelper.font.stringWidth("返回游戏") - 9, GameCanvas.screenHeight - 25, UiHelper.font.stringWidth("返回游戏") + 10, 30)) {
         // The right hit box is sized from the "返回游戏" text whatever the current label is; with
         // 48-pixel text on a 240-wide screen it spans x 183 to 241. Inside it, the label decides
         // between returning to the game and calling onBack, just as action 98 does.
         if ("返回游戏".equals(softKeyLabels[1])) {

            GameMain.returnToGame();
            return;
         }

         onBack();
      }
   }

   // 右软键不是“返回游戏”时调用
   public void onBack() {
   }

   public final void setStyle(byte style) {
      this.menuStyle = style;
   }

   // 若没有组件持有焦点，则把焦点交给第一个 Toggle 或 Form2
   public final void updateFocus() {
      // In this first pass, focus counts as held by a focused Toggle, an IconItem whose panel is
      // focused, or an active Form2.
      boolean hasFocus = false;
      int count = this.widgets.size();
      int i;
      for(i = 0; i < count; ++i) {
         FocusItem element;
         if ((element = (FocusItem)this.widgets.elementAt(i)) instanceof Toggle) {
            if (((Toggle)element).focused) {
               hasFocus = true;
               break;
            }
         } else if (element instanceof IconItem) {
            IconItem iconItem;
            if ((iconItem = (IconItem)element).subItem != null && iconItem.subItem.focused) {
               hasFocus = true;
               break;
            }
         } else if (element instanceof Form2 && ((Form2)element).active) {
            hasFocus = true;
            break;
         }
      }

      if (!hasFocus) {
         // The second pass gives focus to the first Toggle or Form2 in list order and skips
         // IconItems. A kind-0 form is activated and its first row selected, and a kind-1 form is
         // only activated. A form of any other kind is left unchanged, but the search still stops
         // there.
         for(i = 0; i < count; ++i) {
            FocusItem element;
            if ((element = (FocusItem)this.widgets.elementAt(i)) instanceof Toggle) {
               ((Toggle)element).focused = true;
               return;
            }
            if (element instanceof Form2) {
               Form2 form;
               switch((form = (Form2)element).kind) {
                  case 0:
                     form.active = true;
                     form.selectFirstRow();
                     break;
                  case 1:
                     form.active = true;
                     break;
               }

               return;
            }
         }
      }

   }
}
