package unnamed;

// Page id 112: nothing in the code targets or describes it, so it is a bare page of the social part
final class Page112 extends MenuScreen {
}
