/*
 * Runs off the UI thread: it fetches the next results, swaps the screen's form out of widgets,
 * rebuilds it, re-adds and activates it with its first row selected, and only then hides the
 * waiting indicator.
 */
package unnamed;

// Loads another page of search results and rebuilds the list
final class PageLoadThread extends Thread {
   private SearchResultScreen screen;

   PageLoadThread(SearchResultScreen screen) {
      this.screen = screen;
   }

   public final void run() {
      this.screen.fetchResults();
      this.screen.widgets.removeElement(this.screen.form);
      this.screen.buildList();
      this.screen.addWidget(this.screen.form);
      this.screen.form.active = true;
      this.screen.form.selectFirstRow();
      // Hidden last, so the indicator stays up until the rebuilt list is in place.
      GameMain.hideWaiting();
   }
}
