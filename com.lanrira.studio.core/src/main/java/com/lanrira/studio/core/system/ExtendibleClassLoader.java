package com.lanrira.studio.core.system;

import java.util.HashMap;
import java.util.Map;

import org.apache.bcel.classfile.JavaClass;

/**
 * This classloader is just like the standard one, provided that it is possible
 * to add "extra" classes to it and have them loaded and linked at runtime.
 */
public class ExtendibleClassLoader extends ClassLoader {

    /**
     * Construct an instance using the current thread's context class loader
     * as parent.
     */
    public ExtendibleClassLoader() {
        this(Thread.currentThread().getContextClassLoader());
    }

    /**
     * Extra classes that were added but not yet defined, by class name.
     */
    private final Map<String, JavaClass> unloadedExtraClasses = new HashMap<String, JavaClass>();

    /**
     * Extra classes that were already defined, by class name.
     */
    private final Map<String, Class<?>> loadedExtraClasses = new HashMap<String, Class<?>>();

    /**
     * Construct an instance using the specified parent.
     * 
     * @param parent
     *            the class loader's parent.
     */
    public ExtendibleClassLoader(ClassLoader parent) {
        super(parent);
    }

    /**
     * 
     * Add a new class to the class that can be load by this classloader.
     */
    public void addNewClass(JavaClass clazz) {
        // A name added again before it is defined replaces the earlier class; once defined, the
        // defined class keeps being returned.
        unloadedExtraClasses.put(clazz.getClassName(), clazz);
    }

    /*
     * (non-Javadoc)
     * 
     * @see java.lang.ClassLoader#loadClass(java.lang.String, boolean)
     */
    @Override
    protected synchronized Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
        Class<?> result = null;
        // Extra classes are checked before delegating to the parent, so an added class shadows a
        // parent class of the same name. The resolve flag only reaches the parent path. The method
        // is synchronized so two threads cannot define the same extra class twice.
        if (loadedExtraClasses.containsKey(name)) {
            result = loadedExtraClasses.get(name);
        } else if (unloadedExtraClasses.containsKey(name)) {
            result = loadExtraClass(name);
        } else {
            result = super.loadClass(name, resolve);
        }
        return result;
    }

    /**
     * Defines a previously added extra class and moves it to the loaded ones.
     * @param name the class name
     * @return the defined class
     */
    private Class<?> loadExtraClass(String name) {
        // Check whether there is not an extra class already
        assert unloadedExtraClasses.containsKey(name);
        assert !loadedExtraClasses.containsKey(name);

        JavaClass javaClass = unloadedExtraClasses.get(name);
        byte[] bytes = javaClass.getBytes();
        // The maps change only after defineClass succeeds, so a failed definition leaves the class
        // among the unloaded ones.
        Class<?> result = defineClass(name, bytes, 0, bytes.length);
        // Moving the entry makes each extra class defined once; defining the same name a second
        // time in one loader throws LinkageError.
        unloadedExtraClasses.remove(name);
        loadedExtraClasses.put(name, result);
        return result;

    }
}
