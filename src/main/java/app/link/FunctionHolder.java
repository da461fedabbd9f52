/*
 * Wraps a target object (MediaSessionMonitor reads it as a Listener) with an arity and a top-level
 * flag, and gives it value-style equality and hashing. Equality depends on arity, target and the
 * object built by newReflection. The only constructor sets topLevel to false and arity to 0.
 */
package app.link;

import java.io.Serializable;

import kotlin.jvm.internal.Reflection;
import kotlin.reflect.KDeclarationContainer;

public final class FunctionHolder implements Serializable {

    public final Object target;

    public final int arity;
    public final boolean topLevel;
    /**
     * Filled with this holder on first toString when null; a different holder stored here makes
     * toString delegate to it.
     */
    public transient FunctionHolder resolved;

    public final KDeclarationContainer newReflection() {
        if (this.topLevel) {
            return Reflection.getOrCreateKotlinPackage(this.target.getClass());
        }
        return Reflection.getOrCreateKotlinClass(this.target.getClass());
    }

    @Override
    public final boolean equals(Object other) {
        if (other != this) {
            if (other instanceof FunctionHolder) {
                FunctionHolder functionHolder = (FunctionHolder) other;
                // Both sides are compared field by field. Since topLevel is always false, both
                // newReflection calls give the KClass of the target's class, so that part compares
                // those two KClass objects.
                if (this.arity == functionHolder.arity && this.target.equals(functionHolder.target)
                        && newReflection().equals(functionHolder.newReflection())) {
                    return true;
                }
            } else if (other instanceof FunctionHolder) {
                FunctionHolder resolved2 = this.resolved;
                if (resolved2 == null) {
                    resolved2 = this;
                    this.resolved = this;
                }
                return other.equals(resolved2);
            }
            return false;
        }
        return true;
    }

    @Override
    public final int hashCode() {
        return (newReflection().hashCode() * 31 + 102727412) * 31 + 1860913269;
    }

    @Override
    public final String toString() {
        FunctionHolder resolved2 = this.resolved;
        if (resolved2 == null) {
            resolved2 = this;
            this.resolved = this;
        }
        if (resolved2 != this) {
            return resolved2.toString();
        }
        return "function label (Kotlin reflection is not available)";
    }

    public FunctionHolder(Object target) {
        this.target = target;
        this.topLevel = false;
        this.arity = 0;
    }
}
