/**
 * Класс Loader - загрузчик приложения
 */
public class Loader
{

 /**
  * Holds no state; the given link is not kept.
  */
 public Loader(AppLink link)
 {
 }
}
