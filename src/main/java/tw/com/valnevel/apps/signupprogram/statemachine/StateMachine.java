package tw.com.valnevel.apps.signupprogram.statemachine;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

import tw.com.valnevel.apps.signupprogram.statemachine.State.Data;
import tw.com.valnevel.apps.signupprogram.statemachine.State.Step;
import tw.com.valnevel.util.EZLog;

/**
 * Follows the user through the sign-in and sign-up screens. Each screen moves the machine before it
 * opens the next one; the machine keeps the steps taken so that back() and cancel() return to the
 * step of the screen the user goes back to. Every change is reported to the callback.
 */
public class StateMachine {

	public interface Callback {
		void onStateChanged(State state);
	}

	private enum Event {
		NEXT, SKIP, FINISH, NEW_ACCOUNT, RETRIEVE_ACCOUNT
	}

	private static EZLog sLog = EZLog.newInstance(true);

	private static final Map<Event, Map<Step, Step>> TRANSITIONS = new EnumMap<Event, Map<Step, Step>>(Event.class);

	static {
		add(Event.NEXT, Step.SIGN_IN, Step.DONE);
		add(Event.NEXT, Step.SIGN_UP, Step.VERIFICATION_SMS);
		add(Event.NEXT, Step.BINDING_MAIL, Step.SET_PASSWORD);
		add(Event.NEXT, Step.VERIFICATION_MAIL, Step.SET_PASSWORD);
		add(Event.NEXT, Step.VERIFY_MAIL, Step.RESET_PASSWORD);
		add(Event.NEXT, Step.RETRIEVE_BY_PASSWORD, Step.DONE);

		add(Event.SKIP, Step.RETRIEVE_ACCOUNT, Step.RESET_PASSWORD);
		add(Event.SKIP, Step.BINDING_MAIL, Step.DONE);

		add(Event.FINISH, Step.PROFILE, Step.BINDING_MAIL);
		add(Event.FINISH, Step.SET_PASSWORD, Step.DONE);
		add(Event.FINISH, Step.RESET_PASSWORD, Step.DONE);

		add(Event.NEW_ACCOUNT, Step.VERIFICATION_SMS, Step.PROFILE);
		add(Event.NEW_ACCOUNT, Step.RETRIEVE_ACCOUNT, Step.PROFILE);
		add(Event.NEW_ACCOUNT, Step.VERIFY_MAIL, Step.PROFILE);

		add(Event.RETRIEVE_ACCOUNT, Step.SIGN_IN, Step.RETRIEVE_ACCOUNT);
		add(Event.RETRIEVE_ACCOUNT, Step.VERIFICATION_SMS, Step.RETRIEVE_BY_MAIL);
		add(Event.RETRIEVE_ACCOUNT, Step.RETRIEVE_ACCOUNT, Step.VERIFY_MAIL);
		add(Event.RETRIEVE_ACCOUNT, Step.BINDING_MAIL, Step.RETRIEVE_BY_PASSWORD);
		add(Event.RETRIEVE_ACCOUNT, Step.RETRIEVE_BY_PASSWORD, Step.VERIFICATION_MAIL);
	}

	private static void add(Event event, Step from, Step to) {
		Map<Step, Step> map = TRANSITIONS.get(event);
		if (map == null) {
			map = new EnumMap<Step, Step>(Step.class);
			TRANSITIONS.put(event, map);
		}
		map.put(from, to);
	}

	private final Callback mCallback;
	/**
	 * The steps taken in the current flow; the last one is the current state.
	 */
	private final List<State> mHistory = new ArrayList<State>();

	public StateMachine(Callback callback) {
		mCallback = callback;
		mHistory.add(new State(Step.IDLE, new Data(false)));
	}

	public synchronized State getState() {
		return mHistory.get(mHistory.size() - 1);
	}

	/**
	 * True on the SMS code screen of a sign-up (not of a forgotten password).
	 */
	public synchronized boolean isVerifcationSmsState() {
		return getState().getStep() == Step.VERIFICATION_SMS;
	}

	public void reset() {
		State state;
		synchronized (this) {
			mHistory.clear();
			state = new State(Step.IDLE, new Data(false));
			mHistory.add(state);
		}
		changed(state);
	}

	public void signIn() {
		startFlow(Step.SIGN_IN);
	}

	public void signUp() {
		startFlow(Step.SIGN_UP);
	}

	public void next() {
		move(Event.NEXT);
	}

	public void skip() {
		move(Event.SKIP);
	}

	public void finish() {
		move(Event.FINISH);
	}

	public void newAccount() {
		move(Event.NEW_ACCOUNT);
	}

	public void retrieveAccount() {
		move(Event.RETRIEVE_ACCOUNT);
	}

	/**
	 * Returns to the step before the current one.
	 */
	public void back() {
		State state;
		synchronized (this) {
			pop();
			state = getState();
		}
		changed(state);
	}

	/**
	 * Leaves the current screen's part of the flow: returns to the last step that started it (the
	 * welcome screen, sign-in, sign-up, binding an email, or a completed sign-in).
	 */
	public void cancel() {
		State state;
		synchronized (this) {
			pop();
			while (mHistory.size() > 1 && !isResting(getState().getStep())) {
				pop();
			}
			state = getState();
		}
		changed(state);
	}

	private static boolean isResting(Step step) {
		return step == Step.IDLE || step == Step.SIGN_IN || step == Step.SIGN_UP
				|| step == Step.BINDING_MAIL || step == Step.DONE;
	}

	private void startFlow(Step step) {
		State state;
		synchronized (this) {
			mHistory.clear();
			mHistory.add(new State(Step.IDLE, new Data(false)));
			state = new State(step, new Data(false));
			mHistory.add(state);
		}
		changed(state);
	}

	private void move(Event event) {
		State state;
		synchronized (this) {
			State current = getState();
			Step to = TRANSITIONS.get(event).get(current.getStep());
			if (to == null) {
				// A screen outside the known paths: the step stays, but is recorded so that
				// back() and cancel() still count the screens.
				sLog.w("no " + event + " from " + current);
				to = current.getStep();
			}
			Data data = current.getData();
			if (event == Event.RETRIEVE_ACCOUNT && current.getStep() == Step.SIGN_IN) {
				data = new Data(true);
			}
			state = new State(to, data);
			mHistory.add(state);
		}
		changed(state);
	}

	private void pop() {
		if (mHistory.size() > 1) {
			mHistory.remove(mHistory.size() - 1);
		} else {
			mHistory.set(0, new State(Step.IDLE, new Data(false)));
		}
	}

	private void changed(State state) {
		sLog.d("state changed: " + state);
		if (mCallback != null) {
			mCallback.onStateChanged(state);
		}
	}
}
