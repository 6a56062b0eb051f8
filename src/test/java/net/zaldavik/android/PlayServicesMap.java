package net.zaldavik.android;

import androidx.fragment.app.Fragment;

import com.google.android.gms.dynamic.DeferredLifecycleHelper;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.internal.ICameraUpdateFactoryDelegate;
import com.google.android.gms.maps.internal.IGoogleMapDelegate;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

/**
 * The host's part of Google Maps, which Play services supplies on a phone and which is missing
 * here: a map renderer that draws nothing. It hands the OnMapReadyCallbacks the app gave a
 * SupportMapFragment a GoogleMap, and sets up the map factories as MapsInitializer does.
 */
final class PlayServicesMap {

    private PlayServicesMap() {
    }

    /** Delivers a map to every callback waiting on the fragment's map. */
    static void deliver(Fragment mapFragment) throws Exception {
        CameraUpdateFactory.zza(renderer(ICameraUpdateFactoryDelegate.class));
        Method bitmaps = null;
        for (Method m : BitmapDescriptorFactory.class.getMethods()) {
            if (m.getParameterCount() == 1 && m.getReturnType() == void.class && m.getParameterTypes()[0].isInterface()) {
                bitmaps = m;
            }
        }
        bitmaps.invoke(null, renderer(bitmaps.getParameterTypes()[0]));
        for (Field f : SupportMapFragment.class.getDeclaredFields()) {
            if (DeferredLifecycleHelper.class.isAssignableFrom(f.getType())) {
                f.setAccessible(true);
                Object helper = f.get(mapFragment);
                for (Field g : f.getType().getDeclaredFields()) {
                    if (g.getType() == List.class) {
                        g.setAccessible(true);
                        List<?> waiting = new ArrayList<>((List<?>) g.get(helper));
                        ((List<?>) g.get(helper)).clear();
                        for (Object callback : waiting) {
                            ((OnMapReadyCallback) callback).onMapReady(new GoogleMap(renderer(IGoogleMapDelegate.class)));
                        }
                    }
                }
            }
        }
    }

    /** A renderer object of that interface: each call answers an empty value of its type. */
    @SuppressWarnings("unchecked")
    static <T> T renderer(Class<T> type) {
        return (T) Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] {type}, (proxy, method, args) -> {
            Class<?> r = method.getReturnType();
            if (method.getName().equals("equals")) {
                return proxy == args[0];
            }
            if (r == boolean.class) {
                return false;
            }
            if (method.getName().equals("hashCode")) {
                return System.identityHashCode(proxy);
            }
            if (r == int.class) {
                return 0;
            }
            if (r == long.class) {
                return 0L;
            }
            if (r == float.class) {
                return 0f;
            }
            if (r == double.class) {
                return 0d;
            }
            if (r == String.class) {
                return "";
            }
            if (r == CameraPosition.class) {
                return new CameraPosition(new LatLng(0, 0), 10, 0, 0);
            }
            return r.isInterface() ? renderer(r) : null;
        });
    }

    /**
     * The map views of that screen get the zoom buttons Google Maps draws in them (a button tagged
     * GoogleMapZoomInButton in a box of a RelativeLayout). Call before the screen is created.
     */
    static void drawZoomControls(androidx.fragment.app.FragmentActivity screen) {
        screen.getSupportFragmentManager().registerFragmentLifecycleCallbacks(new androidx.fragment.app.FragmentManager.FragmentLifecycleCallbacks() {
            @Override
            public void onFragmentViewCreated(androidx.fragment.app.FragmentManager fm, Fragment f, android.view.View v, android.os.Bundle state) {
                android.widget.RelativeLayout controls = new android.widget.RelativeLayout(v.getContext());
                android.widget.LinearLayout zoom = new android.widget.LinearLayout(v.getContext());
                android.view.View zoomIn = new android.view.View(v.getContext());
                zoomIn.setTag("GoogleMapZoomInButton");
                zoom.addView(zoomIn);
                controls.addView(zoom);
                ((android.view.ViewGroup) v).addView(controls);
            }
        }, false);
    }
}
