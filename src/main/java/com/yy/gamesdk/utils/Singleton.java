/*
 * Lazily builds one instance per Singleton object with create(), under that object's own lock.
 */
package com.yy.gamesdk.utils;

public abstract class Singleton<T> {

    private T mInstance;

    protected abstract  T create();

    public final T get(){
        synchronized(this){
            if(mInstance == null){
                mInstance = create();
            }
            return mInstance;
        }
    }
}
