package model;

/**
 * Base class of the app's plain data holders.
 */
public abstract class BaseModel {
}
