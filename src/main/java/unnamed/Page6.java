package unnamed;

// Page id 6: nothing in the code targets or describes it, so it is a bare page of the social part
final class Page6 extends MenuScreen {
}
