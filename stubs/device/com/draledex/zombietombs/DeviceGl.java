// Phone stand-in (stubs/device, compiled with the tests only): the OpenGL ES 1.x device.
// A GL10/GL11 proxy: glGen* hands out increasing names (int[] and IntBuffer forms); every other
// call does nothing and answers 0 / false / "" (glGetError is GL_NO_ERROR). Nothing is drawn.
package com.draledex.zombietombs;

import java.lang.reflect.Proxy;
import java.nio.IntBuffer;
import java.util.concurrent.atomic.AtomicInteger;

import javax.microedition.khronos.opengles.GL10;
import javax.microedition.khronos.opengles.GL11;

public final class DeviceGl {
	/** Counts every GL call, so a test can see that frames were drawn. */
	public final AtomicInteger calls = new AtomicInteger();
	/** Index count of the last glDrawElements call: what a quad batch drew (6 per quad). */
	public volatile int drawnIndices;
	private final AtomicInteger nextName = new AtomicInteger(1);
	public final GL10 gl = (GL10) Proxy.newProxyInstance(GL11.class.getClassLoader(), new Class<?>[] { GL11.class },
			(proxy, m, a) -> {
				calls.incrementAndGet();
				if (m.getName().equals("glDrawElements"))
					drawnIndices = (Integer) a[1];
				if (m.getName().startsWith("glGen"))
					for (int i = 0, n = (Integer) a[0]; i < n; i++) {
						if (a[1] instanceof int[])
							((int[]) a[1])[(Integer) a[2] + i] = nextName.getAndIncrement();
						else {
							IntBuffer b = (IntBuffer) a[1];
							b.put(b.position() + i, nextName.getAndIncrement());
						}
					}
				Class<?> t = m.getReturnType(); // primitives need a value, never null
				if (t == int.class) return 0;
				if (t == boolean.class) return false;
				if (t == float.class) return 0f;
				if (t == long.class) return 0L;
				// glGetString answers an empty string in this stub, while a real OpenGL ES device
				// returns its vendor, renderer, version or extension text.
				if (t == String.class) return "";
				return null;
			});
}
