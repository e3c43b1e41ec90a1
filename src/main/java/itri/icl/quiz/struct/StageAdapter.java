package itri.icl.quiz.struct;

/**
 * Holds the callback a stage page gives when a level is chosen.
 */
public class StageAdapter {
	public interface OnStageClickListener {
		void onStageClick(int stage, int level);
	}
}
