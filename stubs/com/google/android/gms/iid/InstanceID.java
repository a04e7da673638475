// Stand-in for Play services' instance id and the cloud-messaging server's token service: a token
// is made from this app instance's id (kept on the device until deleted), the sender and the scope.
package com.google.android.gms.iid;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.UUID;

public class InstanceID {
	private static final String ID = "instanceId";
	private final SharedPreferences store;

	private InstanceID(Context context) {
		store = context.getSharedPreferences("com.google.android.gms.iid", Context.MODE_PRIVATE);
	}

	public static InstanceID getInstance(Context context) {
		return new InstanceID(context.getApplicationContext());
	}

	/** Throws IOException "INVALID_SENDER" for a sender id that is not a project number. */
	public String getToken(String authorizedEntity, String scope, Bundle extras) throws IOException {
		if (authorizedEntity == null || !authorizedEntity.matches("[0-9]+"))
			throw new IOException("INVALID_SENDER");
		String id = store.getString(ID, null);
		if (id == null) {
			id = UUID.randomUUID().toString();
			store.edit().putString(ID, id).commit();
		}
		byte[] target = (authorizedEntity + "/" + scope).getBytes(StandardCharsets.UTF_8);
		return id + ":" + UUID.nameUUIDFromBytes(target);
	}

	public void deleteInstanceID() throws IOException {
		if (!store.edit().remove(ID).commit())
			throw new IOException("SERVICE_NOT_AVAILABLE");
	}
}
