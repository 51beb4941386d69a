/*
 * Holds one bus-stop query: a bus stop with an optional service, display names, a favorite flag
 * and a stored location, plus distance data that the list adapter fills in while sorting. The
 * adapter calls setCurrentDistance and then calcIsFar. The distance and the far flag live only in
 * memory. The parcel carries the names, key, mode, favorite flag, location and threshold.
 */
package cl.pelbeto.micro;

import android.os.Parcel;
import android.os.Parcelable;

public class UserQuery implements Parcelable {

	private String service;
	private String busStop;
	private String nickName;
	private boolean isFavorite;
	private String userNickName;
	private String key;
	private Micro.QueryMode queryMode;

	/**
	 * Read as latitude at index 0 and longitude at index 1 when distances are measured; null means
	 * the query has no known position.
	 */
	private float[] location = null;

	/**
	 * -1 means the query has no threshold of its own, so calcIsFar falls back to the distance
	 * passed in.
	 */
	private int distanceThreshold = -1;
	private float currentDistance = -1;
	private boolean isFar;

	/**
	 * Far means the current distance is strictly above the query's own threshold, or above
	 * configDistance when the threshold is -1. Example: distance 800 with threshold -1 and
	 * configDistance 500 gives far, while the same query with threshold 1000 is near. A distance
	 * of -1, meaning unmeasured, counts as near unless the compared limit is below -1.
	 */
	public void calcIsFar(int configDistance) {
		setFar(false);
		if (this.getDistanceThreshold() != -1) {
			if (this.getCurrentDistance() > this.getDistanceThreshold()) {
				this.setFar(true);
			}
		} else {
			if (this.getCurrentDistance() > configDistance) {
				this.setFar(true);
			}
		}
	}
	
	 /**
	  * Two queries match when service and bus stop match, whatever their nicknames, key or mode.
	  * A null service matches only a null service.
	  */
	 public boolean equals(UserQuery userQuery) {
		// busStop is dereferenced directly, so a query whose bus stop is null throws
		// NullPointerException here.
		return (java.util.Objects.equals(this.service, userQuery.getService()) && this.busStop.equals(userQuery.getBusStop()));
	}
	

	public static final Parcelable.Creator<UserQuery> CREATOR = new Parcelable.Creator<UserQuery>() {
		public UserQuery createFromParcel(Parcel in) {
			return new UserQuery(in);
		}

		public UserQuery[] newArray(int size) {
			return new UserQuery[size];
		}
	};

	public String getBusStop() {
		return this.busStop;
	}

	float getCurrentDistance() {
		return this.currentDistance;
	}

	int getDistanceThreshold() {
		return this.distanceThreshold;
	}

	public String getKey() {
		return key;
	}

	public float[] getLocation() {
		return this.location;
	}

	/**
	 * The user's own nickname, when set, takes precedence over the one given at construction.
	 */
	String getNickName() {
		if (this.userNickName != null) {
			return this.userNickName;
		} else {
			return this.nickName;
		}

	}

	Micro.QueryMode getQueryMode() {
		return this.queryMode;
	}

	public String getService() {
		return this.service;
	}

	boolean hasUserNickName() {
		return (this.userNickName != null);

	}

	public boolean isFar() {
		return this.isFar;
	}

	boolean isFavorite() {
		return this.isFavorite;
	}

	public void setCurrentDistance(float currentDistance) {
		this.currentDistance = currentDistance;
	}

	void setDistanceThreshold(int distanceThreshold) {
		this.distanceThreshold = distanceThreshold;

	}

	void setFar(boolean isFar) {
		this.isFar = isFar;
	}

	void setFavorite(boolean isFavorite) {
		this.isFavorite = isFavorite;
	}

	public void setLocation(float[] location) {
		this.location = location;

	}

	void setNickName(String nickName) {
		this.nickName = nickName;

	}

	void setUserNickName(String userNickName) {
		this.userNickName = userNickName;

	}

	@Override
	public String toString() {
		return busStop + "," + service;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel out, int flags) {
		out.writeString(service);
		out.writeString(busStop);
		out.writeString(nickName);
		out.writeString(userNickName);
		out.writeString(key);
		out.writeSerializable(queryMode);
		out.writeByte((byte) (isFavorite ? 1 : 0));
		out.writeFloatArray(location);
		out.writeInt(distanceThreshold);
	}

	public UserQuery(String service, String busStop, String nickName, Micro.QueryMode queryMode,
			boolean isFavorite) {
		this.service = service;
		this.busStop = busStop;
		this.nickName = nickName;
		this.queryMode = queryMode;
		this.isFavorite = isFavorite;
		// The key joins bus stop and service: bus stop A1 with service B2 gives A1B2, and a null
		// service gives A1.
		this.key = busStop + (service == null ? "" : service);

	}

	/**
	 * currentDistance is not read here, so it keeps its -1 initial value and isFar stays false
	 * until the adapter measures again.
	 */
	private UserQuery(Parcel in) {
		service = in.readString();
		busStop = in.readString();
		nickName = in.readString();
		userNickName = in.readString();
		key = in.readString();
		queryMode = (Micro.QueryMode) in.readSerializable();
		isFavorite = (in.readByte() == 0x01);
		location = in.createFloatArray();
		distanceThreshold = in.readInt();
	}

}
