// Stand-in for a coroutine scope, which the setter lambdas receive and do not use.
package unnamed;

public interface CoroutineScopeHandle {
}
