package org.cocos2dx.lib;

public final class R {
	private R() {
	}

	public static final class string {
		private string() {
		}

		public static final int done = 2131296279;
		public static final int go = 2131296285;
		public static final int next = 2131296287;
		public static final int search = 2131296292;
		public static final int send = 2131296293;
	}
}
