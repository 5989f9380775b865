package app.dispatch;

/** The scope a component's instance is created in. */
public interface ComponentScope {
}
