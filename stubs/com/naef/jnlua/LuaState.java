/*
 * Stand-in for JNLua's LuaState (JNLua is not served by any registry): a small replacement with
 * the members this project calls, handing the real Lua work to LuaJ (org.luaj:luaj-jse). Each call
 * from Lua into a JavaFunction gets a stack of its own holding the arguments at 1..n; the values it
 * pushes last are its results. Registry references are kept in a Java map. A check on a missing or
 * wrong-typed argument raises a Lua error (LuaJ's LuaError, a RuntimeException), as JNLua does.
 */
package com.naef.jnlua;

import org.luaj.vm2.Globals;
import org.luaj.vm2.LuaError;
import org.luaj.vm2.LuaTable;
import org.luaj.vm2.LuaValue;
import org.luaj.vm2.Varargs;
import org.luaj.vm2.lib.VarArgFunction;
import org.luaj.vm2.lib.jse.JsePlatform;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class LuaState {
    public static final int REGISTRYINDEX = -10000;
    public static final int MULTRET = -1;

    private final Globals globals = JsePlatform.standardGlobals();
    private final Map<Integer, LuaValue> registry = new HashMap<>();
    private int next_ref = 1;
    private List<LuaValue> stack = new ArrayList<>();

    private LuaValue get(int index) {
        int i = index > 0 ? index - 1 : stack.size() + index;
        return (i >= 0 && i < stack.size()) ? stack.get(i) : null;
    }

    private LuaValue pop() {
        return stack.remove(stack.size() - 1);
    }

    private void push(LuaValue value) {
        stack.add(value);
    }

    private LuaValue wrap(final JavaFunction function) {
        return new VarArgFunction() {
            @Override
            public Varargs invoke(Varargs args) {
                List<LuaValue> caller = stack;
                stack = new ArrayList<>();
                for (int i = 1; i <= args.narg(); i++) {
                    stack.add(args.arg(i));
                }
                try {
                    int n = function.invoke(LuaState.this);
                    return LuaValue.varargsOf(stack.subList(stack.size() - n, stack.size()).toArray(new LuaValue[0]));
                } catch (LuaError e) {
                    throw e;
                } catch (RuntimeException e) {
                    throw new LuaError(e);
                } finally {
                    stack = caller;
                }
            }
        };
    }

    private LuaError argument_error(int index, String expected) {
        LuaValue value = get(index);
        return new LuaError("bad argument #" + index + " (" + expected + " expected, got "
                + (value == null ? "no value" : value.typename()) + ")");
    }

    public int getTop() {
        return stack.size();
    }

    public void pop(int n) {
        for (int i = 0; i < n; i++) {
            pop();
        }
    }

    public LuaType type(int index) {
        LuaValue value = get(index);
        return value == null ? null : LuaType.values()[value.type()];
    }

    public void pushNil() {
        push(LuaValue.NIL);
    }

    public void pushBoolean(boolean b) {
        push(LuaValue.valueOf(b));
    }

    public void pushNumber(double n) {
        push(LuaValue.valueOf(n));
    }

    public void pushString(String s) {
        push(LuaValue.valueOf(s));
    }

    public void pushByteArray(byte[] bytes) {
        push(LuaValue.valueOf(bytes));
    }

    public void pushValue(int index) {
        push(get(index));
    }

    public void pushJavaFunction(JavaFunction function) {
        push(wrap(function));
    }

    public void newTable() {
        push(new LuaTable());
    }

    public boolean toBoolean(int index) {
        LuaValue value = get(index);
        return value != null && value.toboolean();
    }

    public double toNumber(int index) {
        LuaValue value = get(index);
        return value == null ? 0 : value.todouble();
    }

    /** Null unless the value is a string or a number. */
    public String toString(int index) {
        LuaValue value = get(index);
        return (value != null && value.isstring()) ? value.tojstring() : null;
    }

    public String checkString(int index) {
        LuaValue value = get(index);
        if (value == null || !value.isstring()) {
            throw argument_error(index, "string");
        }
        return value.tojstring();
    }

    public String checkString(int index, String d) {
        LuaValue value = get(index);
        return (value == null || value.isnil()) ? d : checkString(index);
    }

    /** A number, or a string that reads as one, cut to an integer. */
    public int checkInteger(int index) {
        LuaValue value = get(index);
        if (value == null || !value.isnumber()) {
            throw argument_error(index, "number");
        }
        return (int) value.todouble();
    }

    public boolean checkBoolean(int index) {
        LuaValue value = get(index);
        if (value == null || !value.isboolean()) {
            throw argument_error(index, "boolean");
        }
        return value.toboolean();
    }

    public boolean checkBoolean(int index, boolean d) {
        LuaValue value = get(index);
        return (value == null || value.isnil()) ? d : checkBoolean(index);
    }

    public void getGlobal(String name) {
        push(globals.get(name));
    }

    public void getField(int index, String key) {
        push(get(index).get(key));
    }

    public void setField(int index, String key) {
        LuaValue table = get(index);
        table.set(key, pop());
    }

    /** t[k] = v, with t at index, k below the top and v on top; pops k and v. */
    public void setTable(int index) {
        LuaValue table = get(index);
        LuaValue value = pop();
        table.set(pop(), value);
    }

    /** Pops a key and pushes the next key and value of the table at index; false at the end. */
    public boolean next(int index) {
        LuaValue table = get(index);
        Varargs entry = table.next(pop());
        if (entry.arg1().isnil()) {
            return false;
        }
        push(entry.arg1());
        push(entry.arg(2));
        return true;
    }

    /** Only the registry is supported: pops the value on top and returns its reference. */
    public int ref(int index) {
        registry.put(next_ref, pop());
        return next_ref++;
    }

    public void unref(int index, int ref) {
        registry.remove(ref);
    }

    public void rawGet(int index, int key) {
        if (index == REGISTRYINDEX) {
            LuaValue value = registry.get(key);
            push(value == null ? LuaValue.NIL : value);
        } else {
            push(get(index).rawget(key));
        }
    }

    /** Calls the function below the nargs arguments on top, leaving nresults (MULTRET: all). */
    public void call(int nargs, int nresults) {
        LuaValue[] args = new LuaValue[nargs];
        for (int i = nargs - 1; i >= 0; i--) {
            args[i] = pop();
        }
        Varargs results = pop().invoke(LuaValue.varargsOf(args));
        int n = (nresults == MULTRET) ? results.narg() : nresults;
        for (int i = 1; i <= n; i++) {
            push(results.arg(i));
        }
    }

    /** Compiles a chunk and pushes it as a function. */
    public void load(String chunk, String chunkname) {
        push(globals.load(chunk, chunkname));
    }

    /** Sets the function as the global of its name. */
    public void register(NamedJavaFunction function) {
        globals.set(function.getName(), wrap(function));
    }

    /**
     * Makes or reuses the global table moduleName (dotted names as nested tables), puts the
     * functions in it under their names and leaves it on the stack.
     */
    public void register(String moduleName, NamedJavaFunction[] functions) {
        LuaValue table = globals;
        for (String part : moduleName.split("\\.")) {
            LuaValue inner = table.get(part);
            if (!inner.istable()) {
                inner = new LuaTable();
                table.set(part, inner);
            }
            table = inner;
        }
        for (NamedJavaFunction function : functions) {
            table.set(function.getName(), wrap(function));
        }
        push(table);
    }
}
